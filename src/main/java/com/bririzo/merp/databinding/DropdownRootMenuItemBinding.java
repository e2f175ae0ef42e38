/*
 * Gives typed, non-null access to the LinearLayout root of the dropdown_root_menu_item layout and
 * to its two children, an ImageView and a TextView. The inflate overloads build the tree and pass
 * it to bind. bind checks both ids in order and throws on the first one that is missing, so a
 * returned binding never holds a null field.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class DropdownRootMenuItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView dropdownRootImageView;

  @NonNull
  public final TextView dropdownRootTextView;

  private DropdownRootMenuItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView dropdownRootImageView, @NonNull TextView dropdownRootTextView) {
    this.rootView = rootView;
    this.dropdownRootImageView = dropdownRootImageView;
    this.dropdownRootTextView = dropdownRootTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DropdownRootMenuItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes are not applied, because there is no container
    // to resolve them against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DropdownRootMenuItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives the root matching layout params without attaching it. The addView below
    // attaches only on request, and needs a non-null parent when it does.
    View root = inflater.inflate(R.layout.dropdown_root_menu_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DropdownRootMenuItemBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.dropdownRootImageView;
      ImageView dropdownRootImageView = ViewBindings.findChildViewById(rootView, id);
      if (dropdownRootImageView == null) {
        break missingId;
      }

      // This check is reached only once the image view has been found. If both views are missing,
      // the error names dropdownRootImageView.
      id = R.id.dropdownRootTextView;
      TextView dropdownRootTextView = ViewBindings.findChildViewById(rootView, id);
      if (dropdownRootTextView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the tree is not a LinearLayout.
      return new DropdownRootMenuItemBinding((LinearLayout) rootView, dropdownRootImageView,
          dropdownRootTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
