/*
 * Binds the quntity_check_dialog layout, whose RelativeLayout root holds sixteen named views: four
 * buttons, three linear layouts, a loading view, a constraint layout, an edit text, five text
 * views and a recycler view. inflate builds the view and passes it to bind, which looks up each
 * view by id in a fixed order. The constructor is private, so bind is the only way to get an
 * instance, and bind returns one only when all sixteen lookups succeed. Each view is a final
 * public field, so a binding always refers to the views of the single layout instance it was bound
 * to.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.LoadingView;

public final class QuntityCheckDialogBinding implements ViewBinding {
  /**
   * Returned by getRoot as a RelativeLayout. Because bind casts to this type, a layout whose root
   * is another view type fails with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnFail;

  @NonNull
  public final Button btnPass;

  @NonNull
  public final Button btnValidate;

  @NonNull
  public final LinearLayout linearText;

  @NonNull
  public final LinearLayout linearTitle;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final ConstraintLayout mainConstrain;

  /**
   * The only editable input among the bound views; reading or checking its text is left to the
   * caller.
   */
  @NonNull
  public final EditText measureEditText;

  @NonNull
  public final LinearLayout measureLinear;

  @NonNull
  public final TextView measureTextView;

  @NonNull
  public final TextView normUnitText;

  @NonNull
  public final TextView productName;

  @NonNull
  public final TextView qualityNote;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView title;

  private QuntityCheckDialogBinding(@NonNull RelativeLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnFail, @NonNull Button btnPass, @NonNull Button btnValidate,
      @NonNull LinearLayout linearText, @NonNull LinearLayout linearTitle,
      @NonNull LoadingView loadingView, @NonNull ConstraintLayout mainConstrain,
      @NonNull EditText measureEditText, @NonNull LinearLayout measureLinear,
      @NonNull TextView measureTextView, @NonNull TextView normUnitText,
      @NonNull TextView productName, @NonNull TextView qualityNote,
      @NonNull RecyclerView recyclerView, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnFail = btnFail;
    this.btnPass = btnPass;
    this.btnValidate = btnValidate;
    this.linearText = linearText;
    this.linearTitle = linearTitle;
    this.loadingView = loadingView;
    this.mainConstrain = mainConstrain;
    this.measureEditText = measureEditText;
    this.measureLinear = measureLinear;
    this.measureTextView = measureTextView;
    this.normUnitText = normUnitText;
    this.productName = productName;
    this.qualityNote = qualityNote;
    this.recyclerView = recyclerView;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QuntityCheckDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching, so the root has no parent-derived layout params until
    // the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QuntityCheckDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for layout params. When attachToParent is true, the
    // root is added below with addView before binding, which needs a non-null parent.
    View root = inflater.inflate(R.layout.quntity_check_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QuntityCheckDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so when a search returns null and the block is left,
    // id names exactly that view. With sixteen checks, only the first missing view is reported.
    missingId: {
      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_fail;
      Button btnFail = ViewBindings.findChildViewById(rootView, id);
      if (btnFail == null) {
        break missingId;
      }

      id = R.id.btn_pass;
      Button btnPass = ViewBindings.findChildViewById(rootView, id);
      if (btnPass == null) {
        break missingId;
      }

      id = R.id.btn_validate;
      Button btnValidate = ViewBindings.findChildViewById(rootView, id);
      if (btnValidate == null) {
        break missingId;
      }

      id = R.id.linear_text;
      LinearLayout linearText = ViewBindings.findChildViewById(rootView, id);
      if (linearText == null) {
        break missingId;
      }

      id = R.id.linear_title;
      LinearLayout linearTitle = ViewBindings.findChildViewById(rootView, id);
      if (linearTitle == null) {
        break missingId;
      }

      id = R.id.loading_view;
      LoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.main_constrain;
      ConstraintLayout mainConstrain = ViewBindings.findChildViewById(rootView, id);
      if (mainConstrain == null) {
        break missingId;
      }

      // These ids are written in camel case in the layout, while the ones above use underscores;
      // both styles map to camel-case fields such as measureEditText.
      id = R.id.measureEditText;
      EditText measureEditText = ViewBindings.findChildViewById(rootView, id);
      if (measureEditText == null) {
        break missingId;
      }

      id = R.id.measureLinear;
      LinearLayout measureLinear = ViewBindings.findChildViewById(rootView, id);
      if (measureLinear == null) {
        break missingId;
      }

      id = R.id.measureTextView;
      TextView measureTextView = ViewBindings.findChildViewById(rootView, id);
      if (measureTextView == null) {
        break missingId;
      }

      id = R.id.normUnitText;
      TextView normUnitText = ViewBindings.findChildViewById(rootView, id);
      if (normUnitText == null) {
        break missingId;
      }

      id = R.id.product_name;
      TextView productName = ViewBindings.findChildViewById(rootView, id);
      if (productName == null) {
        break missingId;
      }

      id = R.id.quality_note;
      TextView qualityNote = ViewBindings.findChildViewById(rootView, id);
      if (qualityNote == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // title is the last lookup; once it passes, all sixteen views exist and the constructor call
      // below can run.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new QuntityCheckDialogBinding((RelativeLayout) rootView, btnCancel, btnFail, btnPass,
          btnValidate, linearText, linearTitle, loadingView, mainConstrain, measureEditText,
          measureLinear, measureTextView, normUnitText, productName, qualityNote, recyclerView,
          title);
    }
    // getResourceName converts the numeric id into its full resource name for the message; the
    // exception thrown is a NullPointerException carrying that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
