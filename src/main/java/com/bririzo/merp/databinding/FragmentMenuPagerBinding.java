/*
 * Binds fragment_menu_pager, whose root is itself a ListView, so no child lookup happens. bind
 * casts the inflated root and stores the same object as both rootView and pageFragmentListView.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bririzo.merp.R;

public final class FragmentMenuPagerBinding implements ViewBinding {
  @NonNull
  private final ListView rootView;

  @NonNull
  public final ListView pageFragmentListView;

  private FragmentMenuPagerBinding(@NonNull ListView rootView,
      @NonNull ListView pageFragmentListView) {
    this.rootView = rootView;
    this.pageFragmentListView = pageFragmentListView;
  }

  @Override
  @NonNull
  public ListView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMenuPagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMenuPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_menu_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMenuPagerBinding bind(@NonNull View rootView) {
    // With no children to look up, this is the only validation; a null root throws
    // NullPointerException with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException here; getRoot and pageFragmentListView
    // then return the same ListView.
    ListView pageFragmentListView = (ListView) rootView;

    return new FragmentMenuPagerBinding((ListView) rootView, pageFragmentListView);
  }
}
