/*
 * Binds the dropdown root menu layout, a LinearLayout holding one ListView, to typed fields.
 * inflate builds it from R.layout.fragment_dropdown_root_menu and calls bind, which finds the list
 * by id or throws a NullPointerException naming that id.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class FragmentDropdownRootMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView dropdownRootMenuListView;

  private FragmentDropdownRootMenuBinding(@NonNull LinearLayout rootView,
      @NonNull ListView dropdownRootMenuListView) {
    this.rootView = rootView;
    this.dropdownRootMenuListView = dropdownRootMenuListView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDropdownRootMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDropdownRootMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. With attachToParent true it must be non-null,
    // because addView is called on it.
    View root = inflater.inflate(R.layout.fragment_dropdown_root_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDropdownRootMenuBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // With a single lookup, a break here always means dropdownRootMenuListView was not found
    // beneath the root.
    missingId: {
      id = R.id.dropdownRootMenuListView;
      ListView dropdownRootMenuListView = ViewBindings.findChildViewById(rootView, id);
      if (dropdownRootMenuListView == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout or the cast throws ClassCastException.
      return new FragmentDropdownRootMenuBinding((LinearLayout) rootView,
          dropdownRootMenuListView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
