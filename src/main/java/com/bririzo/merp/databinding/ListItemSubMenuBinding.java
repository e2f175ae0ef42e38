/*
 * Holds the one title TextView of the list_item_sub_menu layout with its RelativeLayout root.
 * inflate creates the layout and defers to bind, which finds label_sm_menu_title by id or throws
 * naming that id.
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

public final class ListItemSubMenuBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView labelSmMenuTitle;

  private ListItemSubMenuBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView labelSmMenuTitle) {
    this.rootView = rootView;
    this.labelSmMenuTitle = labelSmMenuTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemSubMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemSubMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives only layout parameters here, and addView does the attaching. attachToParent
    // set to true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.list_item_sub_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSubMenuBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be named in the error.
    int id;
    missingId: {
      // id is set inside the call so that, if this lookup yields null, the code after the block
      // reports label_sm_menu_title.
      TextView labelSmMenuTitle = ViewBindings.findChildViewById(rootView, id = R.id.label_sm_menu_title);
      if (labelSmMenuTitle == null) {
        break missingId;
      }

      // Fails with ClassCastException if the layout's root is not a RelativeLayout.
      return new ListItemSubMenuBinding((RelativeLayout) rootView, labelSmMenuTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
