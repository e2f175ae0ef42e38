/*
 * Wraps the LinearLayout root of the list_item_sub_menu_root layout and references no child views,
 * so bind needs no id lookups. inflate creates the layout and attaches it to the parent only when
 * asked.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bririzo.merp.R;

public final class ListItemSubMenuRootBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ListItemSubMenuRootBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemSubMenuRootBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemSubMenuRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_sub_menu_root, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSubMenuRootBinding bind(@NonNull View rootView) {
    // This null check is the only validation before the root is cast to LinearLayout. A root of
    // any other type throws ClassCastException at the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ListItemSubMenuRootBinding((LinearLayout) rootView);
  }
}
