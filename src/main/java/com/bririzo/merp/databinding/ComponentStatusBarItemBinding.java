/*
 * Wraps the component_status_bar_item layout, whose root is itself a RadioButton with no child
 * views looked up. The binding is a typed handle on that button. The inflate overloads build it
 * and pass it to bind.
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

public final class ComponentStatusBarItemBinding implements ViewBinding {
  @NonNull
  private final RadioButton rootView;

  private ComponentStatusBarItemBinding(@NonNull RadioButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RadioButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentStatusBarItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentStatusBarItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. Attaching happens through addView below, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.component_status_bar_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentStatusBarItemBinding bind(@NonNull View rootView) {
    // A null root is rejected here, because casting null to RadioButton would succeed and leave
    // the binding with a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ComponentStatusBarItemBinding((RadioButton) rootView);
  }
}
