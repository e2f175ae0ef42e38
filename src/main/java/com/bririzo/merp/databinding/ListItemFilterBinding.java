/*
 * Binds the list_item_filter row, a RelativeLayout with an ImageView under iv_checked and a
 * TextView under title. inflate creates the row and calls bind, which resolves the two children in
 * that order and returns a binding holding them with the root. If a child is missing, bind throws
 * a NullPointerException naming the first id it could not find.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class ListItemFilterBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView ivChecked;

  @NonNull
  public final TextView title;

  private ListItemFilterBinding(@NonNull RelativeLayout rootView, @NonNull ImageView ivChecked,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.ivChecked = ivChecked;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the row itself, which bind needs as its root.
    View root = inflater.inflate(R.layout.list_item_filter, parent, false);
    // A null parent combined with attachToParent true throws when addView is called.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemFilterBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error message.
    int id;
    missingId: {
      // iv_checked is resolved first, so it is the id reported when both children are absent.
      ImageView ivChecked = ViewBindings.findChildViewById(rootView, R.id.iv_checked);
      if (ivChecked == null) {
        id = R.id.iv_checked;
        break missingId;
      }

      // The lookup searches every descendant, so title need not be a direct child of the
      // RelativeLayout.
      TextView title = ViewBindings.findChildViewById(rootView, R.id.title);
      if (title == null) {
        id = R.id.title;
        break missingId;
      }

      // The root must be a RelativeLayout or this cast throws.
      return new ListItemFilterBinding((RelativeLayout) rootView, ivChecked, title);
    }
    // The numeric id becomes a resource name so the exception shows which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
