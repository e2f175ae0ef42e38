/*
 * Binds the checkbox form layout, a LinearLayout root holding a ToggleButton and a label TextView.
 * Both inflate overloads end in bind, which finds each child by id in order and throws
 * NullPointerException naming the first missing one, so callers never get a binding with a null
 * view.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class ComponentFormCheckboxBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ToggleButton btnToggle;

  @NonNull
  public final TextView label;

  private ComponentFormCheckboxBinding(@NonNull LinearLayout rootView,
      @NonNull ToggleButton btnToggle, @NonNull TextView label) {
    this.rootView = rootView;
    this.btnToggle = btnToggle;
    this.label = label;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormCheckboxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormCheckboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout parameters only; attaching is done by addView, so a null parent
    // combined with attachToParent true throws.
    View root = inflater.inflate(R.layout.component_form_checkbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormCheckboxBinding bind(@NonNull View rootView) {
    int id;
    // Setting id before each lookup lets the code after this block report exactly which id failed:
    // btn_toggle is tried first, then label.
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

      // The root must itself be a LinearLayout for this cast to succeed.
      return new ComponentFormCheckboxBinding((LinearLayout) rootView, btnToggle, label);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
