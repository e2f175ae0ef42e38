/*
 * Binds fragment_main_menu to typed fields for its loading view and menu grid, with a LinearLayout
 * root. inflate creates the tree, optionally adds it to parent, then calls bind. bind resolves
 * loadingView before mainMenuGridView and throws NullPointerException naming the first missing id;
 * otherwise it builds the binding.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.LoadingView;

public final class FragmentMainMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final GridView mainMenuGridView;

  private FragmentMainMenuBinding(@NonNull LinearLayout rootView,
      @NonNull LoadingView loadingView, @NonNull GridView mainMenuGridView) {
    this.rootView = rootView;
    this.loadingView = loadingView;
    this.mainMenuGridView = mainMenuGridView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMainMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMainMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, so the returned view is the layout root; attaching happens below
    // only when asked.
    View root = inflater.inflate(R.layout.fragment_main_menu, parent, false);
    if (attachToParent) {
      // parent must be non-null on this path or addView throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMainMenuBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookup order fixes which id is reported when several are absent: with both missing,
      // loading_view is named.
      id = R.id.loading_view;
      LoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.mainMenuGridView;
      GridView mainMenuGridView = ViewBindings.findChildViewById(rootView, id);
      if (mainMenuGridView == null) {
        break missingId;
      }

      return new FragmentMainMenuBinding((LinearLayout) rootView, loadingView, mainMenuGridView);
    }
    // getResourceName turns the numeric id into package:type/entry text for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
