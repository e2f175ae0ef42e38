/*
 * Binds fragment_sync to typed fields for its list and empty-state label under a RelativeLayout
 * root. inflate builds the tree, attaches it only on request and calls bind. bind resolves list
 * then noItemsLabel, throwing NullPointerException with the first absent id's name, and builds the
 * binding only when both exist.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class FragmentSyncBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextView noItemsLabel;

  private FragmentSyncBinding(@NonNull RelativeLayout rootView, @NonNull ListView list,
      @NonNull TextView noItemsLabel) {
    this.rootView = rootView;
    this.list = list;
    this.noItemsLabel = noItemsLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSyncBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached view with no parent-supplied layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSyncBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_sync, parent, false);
    if (attachToParent) {
      // Needs a non-null parent; attaching happens after inflation so bind still receives the
      // layout root.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSyncBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Reached only after list was found; a miss here leaves id at R.id.no_items_label for the
      // message.
      id = R.id.no_items_label;
      TextView noItemsLabel = ViewBindings.findChildViewById(rootView, id);
      if (noItemsLabel == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new FragmentSyncBinding((RelativeLayout) rootView, list, noItemsLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
