/*
 * Binds the component_form_edit_relation_2_one layout, whose root is an EditRelationFieldToOne, to
 * seven child views: two ImageButtons, a pick Button, a RelativeLayout panel, a Spinner, a title
 * and a plain underline View. Callers either inflate through one of the two overloads or hand an
 * already built root to bind. Both paths end in the same lookup and cast, and the resulting holder
 * exposes each view through a final public field.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.EditRelationFieldToOne;

public final class ComponentFormEditRelation2OneBinding implements ViewBinding {
  @NonNull
  private final EditRelationFieldToOne rootView;

  @NonNull
  public final ImageButton btnScanBarcode;

  @NonNull
  public final ImageButton editClearModel;

  @NonNull
  public final Button editPickModel;

  @NonNull
  public final RelativeLayout idPickerPanel;

  @NonNull
  public final Spinner m2oSpinner;

  @NonNull
  public final TextView title;

  /**
   * Typed only as View, so any widget class carrying the underline id satisfies the lookup.
   */
  @NonNull
  public final View underline;

  /**
   * Private so instances come only from bind, which passes in views it has already checked for
   * null.
   */
  private ComponentFormEditRelation2OneBinding(@NonNull EditRelationFieldToOne rootView,
      @NonNull ImageButton btnScanBarcode, @NonNull ImageButton editClearModel,
      @NonNull Button editPickModel, @NonNull RelativeLayout idPickerPanel,
      @NonNull Spinner m2oSpinner, @NonNull TextView title, @NonNull View underline) {
    this.rootView = rootView;
    this.btnScanBarcode = btnScanBarcode;
    this.editClearModel = editClearModel;
    this.editPickModel = editPickModel;
    this.idPickerPanel = idPickerPanel;
    this.m2oSpinner = m2oSpinner;
    this.title = title;
    this.underline = underline;
  }

  @Override
  @NonNull
  public EditRelationFieldToOne getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormEditRelation2OneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormEditRelation2OneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching still lets parent supply layout params for the root. The
    // returned view is the layout root itself, which is what bind needs to search and cast.
    View root = inflater.inflate(R.layout.component_form_edit_relation_2_one, parent, false);
    // A true attachToParent with a null parent fails here in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormEditRelation2OneBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first missing view.
    int id;
    // Order matters for the error report: with btn_scan_barcode and m2o_spinner both absent, the
    // first check breaks out, so the exception names btn_scan_barcode and the spinner is never
    // looked up.
    missingId: {
      id = R.id.btn_scan_barcode;
      ImageButton btnScanBarcode = ViewBindings.findChildViewById(rootView, id);
      if (btnScanBarcode == null) {
        break missingId;
      }

      id = R.id.edit_clear_model;
      ImageButton editClearModel = ViewBindings.findChildViewById(rootView, id);
      if (editClearModel == null) {
        break missingId;
      }

      id = R.id.edit_pick_model;
      Button editPickModel = ViewBindings.findChildViewById(rootView, id);
      if (editPickModel == null) {
        break missingId;
      }

      id = R.id.id_picker_panel;
      RelativeLayout idPickerPanel = ViewBindings.findChildViewById(rootView, id);
      if (idPickerPanel == null) {
        break missingId;
      }

      id = R.id.m2o_spinner;
      Spinner m2oSpinner = ViewBindings.findChildViewById(rootView, id);
      if (m2oSpinner == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.underline;
      View underline = ViewBindings.findChildViewById(rootView, id);
      if (underline == null) {
        break missingId;
      }

      // The cast runs only after every child is found, so a root of another class surfaces as a
      // ClassCastException rather than the missing-view error.
      return new ComponentFormEditRelation2OneBinding((EditRelationFieldToOne) rootView,
          btnScanBarcode, editClearModel, editPickModel, idPickerPanel, m2oSpinner, title,
          underline);
    }
    // id here is always the first id whose lookup returned null, resolved to its resource name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
