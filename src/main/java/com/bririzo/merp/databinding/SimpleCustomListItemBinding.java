/*
 * Wraps the simple_custom_list_item layout, whose root is itself a TextView, so the holder keeps
 * only that root and has no child lookups.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bririzo.merp.R;

public final class SimpleCustomListItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private SimpleCustomListItemBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static SimpleCustomListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SimpleCustomListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.simple_custom_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SimpleCustomListItemBinding bind(@NonNull View rootView) {
    // This explicit check enforces the @NonNull contract at run time. Without it, casting null
    // would succeed and store a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root that is not a TextView makes this cast throw ClassCastException.
    return new SimpleCustomListItemBinding((TextView) rootView);
  }
}
