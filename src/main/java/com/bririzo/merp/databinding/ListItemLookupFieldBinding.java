/*
 * Wraps the list_item_lookup_field layout, whose whole content is one TextView root, so getRoot is
 * the only view this binding exposes. inflate creates that view and bind wraps it.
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

public final class ListItemLookupFieldBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ListItemLookupFieldBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemLookupFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemLookupFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false means the inflated TextView, not the parent, is returned.
    View root = inflater.inflate(R.layout.list_item_lookup_field, parent, false);
    // A caller that passes true must also pass a non-null parent, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemLookupFieldBinding bind(@NonNull View rootView) {
    // No child lookups happen here, so this check alone turns a null root into a
    // NullPointerException.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast requires the layout's root to be a TextView.
    return new ListItemLookupFieldBinding((TextView) rootView);
  }
}
