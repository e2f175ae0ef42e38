/*
 * Wraps the list_item_kanban_card layout by its LinearLayout root alone; no child views are bound.
 * Any children under that root must be found through getRoot by the caller.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bririzo.merp.R;

public final class ListItemKanbanCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ListItemKanbanCardBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemKanbanCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemKanbanCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here keeps the card itself as the inflated result passed to bind.
    View root = inflater.inflate(R.layout.list_item_kanban_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemKanbanCardBinding bind(@NonNull View rootView) {
    // With no lookups by id, this check is the only guard against a null root, and it throws a
    // NullPointerException whose message is rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A card layout whose root is not a LinearLayout fails at this cast.
    return new ListItemKanbanCardBinding((LinearLayout) rootView);
  }
}
