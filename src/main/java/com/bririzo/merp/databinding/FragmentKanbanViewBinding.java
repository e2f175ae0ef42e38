/*
 * Gives typed access to the kanban layout's grid and empty-state label. Both inflate overloads
 * build the tree and pass its root to bind, which finds each required child in order and only then
 * calls the private constructor, so every field of a returned binding is non-null.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class FragmentKanbanViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final GridView kanbanGrid;

  @NonNull
  public final TextView noItemsLabel;

  private FragmentKanbanViewBinding(@NonNull RelativeLayout rootView,
      @NonNull GridView kanbanGrid, @NonNull TextView noItemsLabel) {
    this.rootView = rootView;
    this.kanbanGrid = kanbanGrid;
    this.noItemsLabel = noItemsLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentKanbanViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentKanbanViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching still lets parent supply matching layout params, and keeps the
    // returned view the layout's own root rather than parent, which bind needs.
    View root = inflater.inflate(R.layout.fragment_kanban_view, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentKanbanViewBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.kanban_grid;
      GridView kanbanGrid = ViewBindings.findChildViewById(rootView, id);
      if (kanbanGrid == null) {
        break missingId;
      }

      id = R.id.no_items_label;
      TextView noItemsLabel = ViewBindings.findChildViewById(rootView, id);
      if (noItemsLabel == null) {
        break missingId;
      }

      return new FragmentKanbanViewBinding((RelativeLayout) rootView, kanbanGrid, noItemsLabel);
    }
    // id names the failed lookup. With the grid present but the label absent it holds
    // R.id.no_items_label, and the message gets that resource's package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
