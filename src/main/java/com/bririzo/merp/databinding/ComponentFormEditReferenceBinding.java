/*
 * Binds the editable reference-field layout, rooted in an EditReferenceField, and exposes six
 * child views: a clear ImageButton, a pick Button, a picker panel LinearLayout, a selection
 * Spinner, a selection title TextView and an underline View. Callers inflate through either
 * overload or bind an existing root. Both routes end in bind, which looks up the children in a
 * fixed order and throws NullPointerException naming the first one missing, so no field of a
 * returned binding is null.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.EditReferenceField;

public final class ComponentFormEditReferenceBinding implements ViewBinding {
  @NonNull
  private final EditReferenceField rootView;

  @NonNull
  public final ImageButton editClearModel;

  @NonNull
  public final Button editPickModel;

  @NonNull
  public final LinearLayout idPickerPanel;

  @NonNull
  public final Spinner selectionSpinner;

  @NonNull
  public final TextView selectionTitle;

  @NonNull
  public final View underline;

  private ComponentFormEditReferenceBinding(@NonNull EditReferenceField rootView,
      @NonNull ImageButton editClearModel, @NonNull Button editPickModel,
      @NonNull LinearLayout idPickerPanel, @NonNull Spinner selectionSpinner,
      @NonNull TextView selectionTitle, @NonNull View underline) {
    this.rootView = rootView;
    this.editClearModel = editClearModel;
    this.editPickModel = editPickModel;
    this.idPickerPanel = idPickerPanel;
    this.selectionSpinner = selectionSpinner;
    this.selectionTitle = selectionTitle;
    this.underline = underline;
  }

  @Override
  @NonNull
  public EditReferenceField getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormEditReferenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormEditReferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout parameters only; attaching is done by addView afterwards, so a null
    // parent with attachToParent true throws NullPointerException there.
    View root = inflater.inflate(R.layout.component_form_edit_reference, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormEditReferenceBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that, on a break, it still holds the id that failed. The six
    // ids are checked as edit_clear_model, edit_pick_model, id_picker_panel, selection_spinner,
    // selection_title, then underline, and only the first missing one is reported.
    missingId: {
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
      LinearLayout idPickerPanel = ViewBindings.findChildViewById(rootView, id);
      if (idPickerPanel == null) {
        break missingId;
      }

      id = R.id.selection_spinner;
      Spinner selectionSpinner = ViewBindings.findChildViewById(rootView, id);
      if (selectionSpinner == null) {
        break missingId;
      }

      id = R.id.selection_title;
      TextView selectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (selectionTitle == null) {
        break missingId;
      }

      id = R.id.underline;
      View underline = ViewBindings.findChildViewById(rootView, id);
      if (underline == null) {
        break missingId;
      }

      // The root must be an EditReferenceField for this cast to succeed; otherwise
      // ClassCastException is thrown even though all six children were found.
      return new ComponentFormEditReferenceBinding((EditReferenceField) rootView, editClearModel,
          editPickModel, idPickerPanel, selectionSpinner, selectionTitle, underline);
    }
    // getResourceName yields the full resource name of the failing id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
