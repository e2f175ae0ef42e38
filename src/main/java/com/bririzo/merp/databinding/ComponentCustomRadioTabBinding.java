/*
 * Holds the single RadioButton that makes up the whole custom radio tab layout; there are no child
 * views to look up, so bind only checks for null and casts the root.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bririzo.merp.R;

public final class ComponentCustomRadioTabBinding implements ViewBinding {
  @NonNull
  private final RadioButton rootView;

  private ComponentCustomRadioTabBinding(@NonNull RadioButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RadioButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentCustomRadioTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentCustomRadioTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens through addView below rather than through the inflater, so attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.component_custom_radio_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentCustomRadioTabBinding bind(@NonNull View rootView) {
    // A null root fails here, with a message naming the parameter, before the cast is attempted.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ComponentCustomRadioTabBinding((RadioButton) rootView);
  }
}
