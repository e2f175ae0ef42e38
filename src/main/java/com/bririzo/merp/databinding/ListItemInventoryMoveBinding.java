/*
 * Binds the list_item_inventory_move layout: a CardView root with six text views for destination,
 * product, quantity, source, status, and one named inventoryMoveUos. inflate builds the view,
 * optionally adds it to a parent, and hands it to bind. bind resolves each text view by id and
 * returns a binding that holds them all. If any id has no matching child, no binding is created
 * and an exception names that id. A view that already exists can also be bound directly through
 * bind.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class ListItemInventoryMoveBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final TextView inventoryMoveDestination;

  @NonNull
  public final TextView inventoryMoveProduct;

  @NonNull
  public final TextView inventoryMoveQty;

  @NonNull
  public final TextView inventoryMoveSource;

  @NonNull
  public final TextView inventoryMoveStatus;

  @NonNull
  public final TextView inventoryMoveUos;

  private ListItemInventoryMoveBinding(@NonNull CardView rootView,
      @NonNull TextView inventoryMoveDestination, @NonNull TextView inventoryMoveProduct,
      @NonNull TextView inventoryMoveQty, @NonNull TextView inventoryMoveSource,
      @NonNull TextView inventoryMoveStatus, @NonNull TextView inventoryMoveUos) {
    this.rootView = rootView;
    this.inventoryMoveDestination = inventoryMoveDestination;
    this.inventoryMoveProduct = inventoryMoveProduct;
    this.inventoryMoveQty = inventoryMoveQty;
    this.inventoryMoveSource = inventoryMoveSource;
    this.inventoryMoveStatus = inventoryMoveStatus;
    this.inventoryMoveUos = inventoryMoveUos;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemInventoryMoveBinding inflate(@NonNull LayoutInflater inflater) {
    // Short form with no parent and no attaching, so the caller must add getRoot to a view
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemInventoryMoveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.list_item_inventory_move, parent, false);
    // When attachToParent is true the parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemInventoryMoveBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path. id always holds
    // the id of the last lookup tried, which is the missing one.
    missingId: {
      id = R.id.inventory_move_destination;
      TextView inventoryMoveDestination = ViewBindings.findChildViewById(rootView, id);
      if (inventoryMoveDestination == null) {
        break missingId;
      }

      id = R.id.inventory_move_product;
      TextView inventoryMoveProduct = ViewBindings.findChildViewById(rootView, id);
      if (inventoryMoveProduct == null) {
        break missingId;
      }

      id = R.id.inventory_move_qty;
      TextView inventoryMoveQty = ViewBindings.findChildViewById(rootView, id);
      if (inventoryMoveQty == null) {
        break missingId;
      }

      id = R.id.inventory_move_source;
      TextView inventoryMoveSource = ViewBindings.findChildViewById(rootView, id);
      if (inventoryMoveSource == null) {
        break missingId;
      }

      id = R.id.inventory_move_status;
      TextView inventoryMoveStatus = ViewBindings.findChildViewById(rootView, id);
      if (inventoryMoveStatus == null) {
        break missingId;
      }

      id = R.id.inventory_move_uos;
      TextView inventoryMoveUos = ViewBindings.findChildViewById(rootView, id);
      if (inventoryMoveUos == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded; the root is cast to CardView here.
      return new ListItemInventoryMoveBinding((CardView) rootView, inventoryMoveDestination,
          inventoryMoveProduct, inventoryMoveQty, inventoryMoveSource, inventoryMoveStatus,
          inventoryMoveUos);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
