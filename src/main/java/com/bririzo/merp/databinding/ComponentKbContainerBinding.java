/*
 * Wraps the component_kb_container layout, whose root is a LinearLayout. No child views are
 * exposed, so the binding is only a typed handle on that root. The inflate overloads build the
 * tree and pass it to bind.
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

public final class ComponentKbContainerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ComponentKbContainerBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentKbContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentKbContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the root take layout params from it. Attaching is done by addView
    // below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.component_kb_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentKbContainerBinding bind(@NonNull View rootView) {
    // No children are looked up, so this is the only check. Without it, a null would pass the cast
    // and produce a binding whose root is null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ComponentKbContainerBinding((LinearLayout) rootView);
  }
}
