/*
 * Wraps the root of the list_item_menu_root_separator layout, which has no views referenced by id,
 * so bind only checks for null and stores the root. inflate creates the layout with the given
 * parent for layout parameters and attaches it only when asked.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bririzo.merp.R;

public final class ListItemMenuRootSeparatorBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private ListItemMenuRootSeparatorBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemMenuRootSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemMenuRootSeparatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_menu_root_separator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemMenuRootSeparatorBinding bind(@NonNull View rootView) {
    // With no child lookups, this null check is the only validation. It throws
    // NullPointerException with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ListItemMenuRootSeparatorBinding(rootView);
  }
}
