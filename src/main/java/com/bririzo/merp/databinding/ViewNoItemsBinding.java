/*
 * Wraps the view_no_items layout by keeping only its RelativeLayout root, since no child is
 * exposed or looked up.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bririzo.merp.R;

public final class ViewNoItemsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private ViewNoItemsBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewNoItemsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewNoItemsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters. attachToParent true adds the root below and so
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_no_items, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewNoItemsBinding bind(@NonNull View rootView) {
    // With no child lookups, this check alone enforces the @NonNull contract. Without it, null
    // would be cast to RelativeLayout without error and stored.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewNoItemsBinding((RelativeLayout) rootView);
  }
}
