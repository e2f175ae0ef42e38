/*
 * Holds the title and value TextViews of the list_item_quick_search layout and its RelativeLayout
 * root. inflate builds the layout and hands the root to bind, which looks up group_title, then
 * group_value, and stops at the first one missing.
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

public final class ListItemQuickSearchBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Group name
   */
  @NonNull
  public final TextView groupTitle;

  /**
   * Group values
   */
  @NonNull
  public final TextView groupValue;

  private ListItemQuickSearchBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView groupTitle, @NonNull TextView groupValue) {
    this.rootView = rootView;
    this.groupTitle = groupTitle;
    this.groupValue = groupValue;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemQuickSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemQuickSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false, so the parent supplies only layout parameters. A true
    // flag with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.list_item_quick_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemQuickSearchBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be named in the error.
    int id;
    // The lookups run in order, so a missing group_title throws before group_value is checked, and
    // the error names only the first absent view.
    missingId: {
      TextView groupTitle = ViewBindings.findChildViewById(rootView, id = R.id.group_title);
      if (groupTitle == null) {
        break missingId;
      }

      TextView groupValue = ViewBindings.findChildViewById(rootView, id = R.id.group_value);
      if (groupValue == null) {
        break missingId;
      }

      // Casting the root to RelativeLayout throws ClassCastException if the layout root is any
      // other view type.
      return new ListItemQuickSearchBinding((RelativeLayout) rootView, groupTitle, groupValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
