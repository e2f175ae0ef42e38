/*
 * Wraps the component_kb_textview layout, whose root is itself a TextView with no child views
 * looked up. The binding is just a typed handle on that view. The inflate overloads build it and
 * pass it to bind.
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

public final class ComponentKbTextviewBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ComponentKbTextviewBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentKbTextviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentKbTextviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. Attaching happens through addView below, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.component_kb_textview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentKbTextviewBinding bind(@NonNull View rootView) {
    // A null root is rejected here, because a cast of null would succeed silently and produce a
    // binding whose root is null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ComponentKbTextviewBinding((TextView) rootView);
  }
}
