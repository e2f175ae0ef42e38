/*
 * Holds the single CheckedTextView of the list_item_menu_root layout together with its
 * LinearLayout root. inflate builds the layout and defers to bind, which finds menu_root by id and
 * throws naming that id when it is absent.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class ListItemMenuRootBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckedTextView menuRoot;

  private ListItemMenuRootBinding(@NonNull LinearLayout rootView,
      @NonNull CheckedTextView menuRoot) {
    this.rootView = rootView;
    this.menuRoot = menuRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemMenuRootBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemMenuRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends its layout parameters here. Attaching is done by the addView call,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.list_item_menu_root, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemMenuRootBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be named in the error.
    int id;
    missingId: {
      // The assignment inside the call leaves id set to R.id.menu_root. If the lookup returns
      // null, the code after the block turns that id into a resource name.
      CheckedTextView menuRoot = ViewBindings.findChildViewById(rootView, id = R.id.menu_root);
      if (menuRoot == null) {
        break missingId;
      }

      return new ListItemMenuRootBinding((LinearLayout) rootView, menuRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
