/*
 * Holds the badge and title TextViews of the list_item_sub_menu_action layout with its
 * RelativeLayout root. inflate builds the layout and calls bind, which looks up badge first and
 * title second, and throws a NullPointerException naming the first id not found.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class ListItemSubMenuActionBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView badge;

  @NonNull
  public final TextView title;

  private ListItemSubMenuActionBinding(@NonNull RelativeLayout rootView, @NonNull TextView badge,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.badge = badge;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemSubMenuActionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemSubMenuActionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false so the parent gives only layout parameters. Attaching
    // happens at addView, which throws NullPointerException for a null parent when the flag is
    // true.
    View root = inflater.inflate(R.layout.list_item_sub_menu_action, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSubMenuActionBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be named in the error.
    int id;
    // A layout with neither view fails on badge, because that lookup runs first and breaks out
    // before title is checked.
    missingId: {
      TextView badge = ViewBindings.findChildViewById(rootView, id = R.id.badge);
      if (badge == null) {
        break missingId;
      }

      TextView title = ViewBindings.findChildViewById(rootView, id = R.id.title);
      if (title == null) {
        break missingId;
      }

      // Constructor order is root, badge, title. Both views share the TextView type, so swapping
      // them would still compile.
      return new ListItemSubMenuActionBinding((RelativeLayout) rootView, badge, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
