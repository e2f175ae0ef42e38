/*
 * Binds grid_item_menu_root, whose root is a SquareGridItem, exposing its header text and icon as
 * fields. inflate creates the tree and calls bind, which finds rootMenuHeader and then
 * rootMenuIcon and throws NullPointerException naming the first one missing, so a returned binding
 * holds both views.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.home.SquareGridItem;

public final class GridItemMenuRootBinding implements ViewBinding {
  @NonNull
  private final SquareGridItem rootView;

  @NonNull
  public final TextView rootMenuHeader;

  @NonNull
  public final ImageView rootMenuIcon;

  private GridItemMenuRootBinding(@NonNull SquareGridItem rootView,
      @NonNull TextView rootMenuHeader, @NonNull ImageView rootMenuIcon) {
    this.rootView = rootView;
    this.rootMenuHeader = rootMenuHeader;
    this.rootMenuIcon = rootMenuIcon;
  }

  @Override
  @NonNull
  public SquareGridItem getRoot() {
    return rootView;
  }

  @NonNull
  public static GridItemMenuRootBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GridItemMenuRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the SquareGridItem itself rather than parent, which bind
    // requires.
    View root = inflater.inflate(R.layout.grid_item_menu_root, parent, false);
    if (attachToParent) {
      // A non-null parent is required when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GridItemMenuRootBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.rootMenuHeader;
      TextView rootMenuHeader = ViewBindings.findChildViewById(rootView, id);
      if (rootMenuHeader == null) {
        break missingId;
      }

      // Reached only after the header was found; a missing icon leaves id at R.id.rootMenuIcon for
      // the message.
      id = R.id.rootMenuIcon;
      ImageView rootMenuIcon = ViewBindings.findChildViewById(rootView, id);
      if (rootMenuIcon == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a SquareGridItem.
      return new GridItemMenuRootBinding((SquareGridItem) rootView, rootMenuHeader, rootMenuIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
