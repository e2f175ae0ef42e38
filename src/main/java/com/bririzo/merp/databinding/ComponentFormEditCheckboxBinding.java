/*
 * Binds the editable checkbox layout, an EditCheckBox root containing a ToggleButton, a label
 * TextView and an underline View. Both inflate overloads route through bind, which checks for each
 * child in a fixed order and throws NullPointerException naming the first one absent, so a binding
 * is returned only when all three exist.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.EditCheckBox;

public final class ComponentFormEditCheckboxBinding implements ViewBinding {
  @NonNull
  private final EditCheckBox rootView;

  @NonNull
  public final ToggleButton btnToggle;

  @NonNull
  public final TextView label;

  @NonNull
  public final View underline;

  private ComponentFormEditCheckboxBinding(@NonNull EditCheckBox rootView,
      @NonNull ToggleButton btnToggle, @NonNull TextView label, @NonNull View underline) {
    this.rootView = rootView;
    this.btnToggle = btnToggle;
    this.label = label;
    this.underline = underline;
  }

  @Override
  @NonNull
  public EditCheckBox getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormEditCheckboxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormEditCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for the root's layout parameters only. Attaching happens below via
    // addView, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.component_form_edit_checkbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormEditCheckboxBinding bind(@NonNull View rootView) {
    int id;
    // Because id is set before each search, a break carries out the id that was not found.
    // btn_toggle is checked first, then label, then underline.
    missingId: {
      id = R.id.btn_toggle;
      ToggleButton btnToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnToggle == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.underline;
      View underline = ViewBindings.findChildViewById(rootView, id);
      if (underline == null) {
        break missingId;
      }

      // Casting requires the layout root to be an EditCheckBox.
      return new ComponentFormEditCheckboxBinding((EditCheckBox) rootView, btnToggle, label,
          underline);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
