/*
 * Binds the list_item_edit_2_many_model row, a LinearLayout that holds an ImageView under
 * edit2manyDeleteIcon and a FrameLayout under model. inflate creates the row and hands it to bind,
 * which resolves both children by id and then builds the binding. A missing child aborts bind with
 * a NullPointerException that names the first absent id, so a layout change that drops or renames
 * either view shows up the first time a row is bound.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class ListItemEdit2ManyModelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView edit2manyDeleteIcon;

  /**
   * model is typed as FrameLayout, so the view under R.id.model must stay a FrameLayout or a
   * subclass of it.
   */
  @NonNull
  public final FrameLayout model;

  private ListItemEdit2ManyModelBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView edit2manyDeleteIcon, @NonNull FrameLayout model) {
    this.rootView = rootView;
    this.edit2manyDeleteIcon = edit2manyDeleteIcon;
    this.model = model;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemEdit2ManyModelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemEdit2ManyModelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflated row, not the parent, becomes bind's root.
    View root = inflater.inflate(R.layout.list_item_edit_2_many_model, parent, false);
    // attachToParent true with a null parent throws from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemEdit2ManyModelBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error message.
    int id;
    missingId: {
      // The icon is looked up before the frame, so when both ids are missing the error names
      // edit2manyDeleteIcon.
      ImageView edit2manyDeleteIcon = ViewBindings.findChildViewById(rootView, R.id.edit2manyDeleteIcon);
      if (edit2manyDeleteIcon == null) {
        id = R.id.edit2manyDeleteIcon;
        break missingId;
      }

      FrameLayout model = ViewBindings.findChildViewById(rootView, R.id.model);
      if (model == null) {
        id = R.id.model;
        break missingId;
      }

      // The cast requires the row's root to be a LinearLayout.
      return new ListItemEdit2ManyModelBinding((LinearLayout) rootView, edit2manyDeleteIcon, model);
    }
    // The error uses the full resource name of the id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
