/*
 * Holds the subtitle and title TextViews and the ToggleButton of the list_item_sync_item layout,
 * with its RelativeLayout root. inflate builds the layout and passes its root to bind, which looks
 * up sub_title, title and toggle_button in that order and throws on the first missing one.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class ListItemSyncItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Sub Title
   */
  @NonNull
  public final TextView subTitle;

  /**
   * Title
   */
  @NonNull
  public final TextView title;

  /**
   * Looked up last in bind. The view with id toggle_button must be a ToggleButton.
   */
  @NonNull
  public final ToggleButton toggleButton;

  private ListItemSyncItemBinding(@NonNull RelativeLayout rootView, @NonNull TextView subTitle,
      @NonNull TextView title, @NonNull ToggleButton toggleButton) {
    this.rootView = rootView;
    this.subTitle = subTitle;
    this.title = title;
    this.toggleButton = toggleButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemSyncItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemSyncItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false, so the parent supplies only layout parameters. The
    // addView below then needs a non-null parent when the flag is true.
    View root = inflater.inflate(R.layout.list_item_sync_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSyncItemBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be named in the error.
    int id;
    // If only toggle_button is absent, both text lookups succeed, id ends as R.id.toggle_button,
    // and the message names that view.
    missingId: {
      TextView subTitle = ViewBindings.findChildViewById(rootView, id = R.id.sub_title);
      if (subTitle == null) {
        break missingId;
      }

      TextView title = ViewBindings.findChildViewById(rootView, id = R.id.title);
      if (title == null) {
        break missingId;
      }

      ToggleButton toggleButton = ViewBindings.findChildViewById(rootView, id = R.id.toggle_button);
      if (toggleButton == null) {
        break missingId;
      }

      return new ListItemSyncItemBinding((RelativeLayout) rootView, subTitle, title, toggleButton);
    }
    // Turns the saved id into its resource name, so the exception identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
