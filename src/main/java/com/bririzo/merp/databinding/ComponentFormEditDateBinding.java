/*
 * Binds the editable date-field layout, rooted in a DateFieldPicker, and exposes its clear-date
 * ImageButton, label TextView, pick-date Button and underline View. Each inflate overload inflates
 * the view and defers to bind. bind resolves the four children one after another and throws
 * NullPointerException with the first missing id, so a returned binding has every field set.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.DateFieldPicker;

public final class ComponentFormEditDateBinding implements ViewBinding {
  @NonNull
  private final DateFieldPicker rootView;

  @NonNull
  public final ImageButton editClearDate;

  @NonNull
  public final TextView editLabel;

  @NonNull
  public final Button editPickDate;

  @NonNull
  public final View underline;

  private ComponentFormEditDateBinding(@NonNull DateFieldPicker rootView,
      @NonNull ImageButton editClearDate, @NonNull TextView editLabel,
      @NonNull Button editPickDate, @NonNull View underline) {
    this.rootView = rootView;
    this.editClearDate = editClearDate;
    this.editLabel = editLabel;
    this.editPickDate = editPickDate;
    this.underline = underline;
  }

  @Override
  @NonNull
  public DateFieldPicker getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormEditDateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormEditDateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation does not attach here; the parent only informs layout parameters. The addView below
    // throws NullPointerException when attachToParent is true but parent is null.
    View root = inflater.inflate(R.layout.component_form_edit_date, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormEditDateBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned ahead of every lookup, leaving the failing one in place after a break. The
    // check order is edit_clear_date, edit_label, edit_pick_date, then underline.
    missingId: {
      id = R.id.edit_clear_date;
      ImageButton editClearDate = ViewBindings.findChildViewById(rootView, id);
      if (editClearDate == null) {
        break missingId;
      }

      id = R.id.edit_label;
      TextView editLabel = ViewBindings.findChildViewById(rootView, id);
      if (editLabel == null) {
        break missingId;
      }

      id = R.id.edit_pick_date;
      Button editPickDate = ViewBindings.findChildViewById(rootView, id);
      if (editPickDate == null) {
        break missingId;
      }

      id = R.id.underline;
      View underline = ViewBindings.findChildViewById(rootView, id);
      if (underline == null) {
        break missingId;
      }

      // A root that is not a DateFieldPicker makes this cast throw ClassCastException.
      return new ComponentFormEditDateBinding((DateFieldPicker) rootView, editClearDate, editLabel,
          editPickDate, underline);
    }
    // The numeric id is turned into its resource name so the message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
