/*
 * Wraps the list_item_dashboard layout, whose root is a TextView. The binding exposes that same
 * view twice, as getRoot and as title, so code that sets the title text is writing to the row
 * itself.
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

public final class ListItemDashboardBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView title;

  private ListItemDashboardBinding(@NonNull TextView rootView, @NonNull TextView title) {
    this.rootView = rootView;
    this.title = title;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value as the inflated TextView rather than the parent.
    View root = inflater.inflate(R.layout.list_item_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemDashboardBinding bind(@NonNull View rootView) {
    // Nothing is looked up by id in this method, so only this check reports a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // title is not a child view: it is the root object cast to TextView, so title and getRoot
    // return the same instance.
    TextView title = (TextView) rootView;

    // Both constructor arguments are the same view; a root that is not a TextView fails at the
    // cast.
    return new ListItemDashboardBinding((TextView) rootView, title);
  }
}
