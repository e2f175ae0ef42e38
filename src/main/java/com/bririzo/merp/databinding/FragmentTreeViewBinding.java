/*
 * Binds fragment_tree_view, exposing six child views under a RelativeLayout root: the help label
 * and its layout, the item count label, the list, the empty-state label and the swipe refresh
 * container. inflate creates the view tree and calls bind, which resolves the six ids one after
 * another and only then calls the private constructor, so every public field of a returned binding
 * is non-null. The first id not found ends the search and is reported by name in a
 * NullPointerException.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class FragmentTreeViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView helpLabel;

  @NonNull
  public final LinearLayout idHelpLayout;

  @NonNull
  public final TextView itemsCountLabel;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextView noItemsLabel;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  private FragmentTreeViewBinding(@NonNull RelativeLayout rootView, @NonNull TextView helpLabel,
      @NonNull LinearLayout idHelpLayout, @NonNull TextView itemsCountLabel,
      @NonNull ListView list, @NonNull TextView noItemsLabel,
      @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.helpLabel = helpLabel;
    this.idHelpLayout = idHelpLayout;
    this.itemsCountLabel = itemsCountLabel;
    this.list = list;
    this.noItemsLabel = noItemsLabel;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTreeViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTreeViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the layout root even when attachToParent is
    // true; parent only supplies layout params.
    View root = inflater.inflate(R.layout.fragment_tree_view, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTreeViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run in the listed order. If help_label is present but id_help_layout and
    // swipe_refresh are both absent, the block exits at id_help_layout and the later ids are never
    // checked.
    missingId: {
      id = R.id.help_label;
      TextView helpLabel = ViewBindings.findChildViewById(rootView, id);
      if (helpLabel == null) {
        break missingId;
      }

      id = R.id.id_help_layout;
      LinearLayout idHelpLayout = ViewBindings.findChildViewById(rootView, id);
      if (idHelpLayout == null) {
        break missingId;
      }

      id = R.id.items_count_label;
      TextView itemsCountLabel = ViewBindings.findChildViewById(rootView, id);
      if (itemsCountLabel == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.no_items_label;
      TextView noItemsLabel = ViewBindings.findChildViewById(rootView, id);
      if (noItemsLabel == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      // The RelativeLayout cast throws ClassCastException for another root type.
      return new FragmentTreeViewBinding((RelativeLayout) rootView, helpLabel, idHelpLayout,
          itemsCountLabel, list, noItemsLabel, swipeRefresh);
    }
    // id still names the failed lookup; getResourceName renders it as package:type/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
