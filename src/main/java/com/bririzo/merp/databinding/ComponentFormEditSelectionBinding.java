/*
 * Holds the three views of the component_form_edit_selection layout, a Spinner, its title TextView
 * and an underline, beside the EditSelectionField root. Inflation and binding share one path: each
 * inflate overload ends in bind. bind needs all three ids to be present below the root before it
 * builds the holder.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.EditSelectionField;

public final class ComponentFormEditSelectionBinding implements ViewBinding {
  @NonNull
  private final EditSelectionField rootView;

  @NonNull
  public final Spinner selectionSpinner;

  @NonNull
  public final TextView selectionTitle;

  /**
   * Declared as plain View, so the layout may use any view class for this id.
   */
  @NonNull
  public final View underline;

  private ComponentFormEditSelectionBinding(@NonNull EditSelectionField rootView,
      @NonNull Spinner selectionSpinner, @NonNull TextView selectionTitle,
      @NonNull View underline) {
    this.rootView = rootView;
    this.selectionSpinner = selectionSpinner;
    this.selectionTitle = selectionTitle;
    this.underline = underline;
  }

  @Override
  @NonNull
  public EditSelectionField getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormEditSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Used by both inflate forms; the one-argument form calls this with a null parent and no
   * attachment, giving a root without parent layout params.
   */
  @NonNull
  public static ComponentFormEditSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.component_form_edit_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormEditSelectionBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first missing view.
    int id;
    // Checks selection_spinner, then selection_title, then underline, breaking out at the first
    // null so id names that view.
    missingId: {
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

      // The root itself is never looked up by id, only cast, so its class, not its id, is what
      // must match.
      return new ComponentFormEditSelectionBinding((EditSelectionField) rootView, selectionSpinner,
          selectionTitle, underline);
    }
    // For example, a layout without selection_title throws with that id's resource name, and
    // underline is not checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
