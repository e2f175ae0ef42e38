/*
 * Binds the inventory details layout to typed fields: four Buttons and nine SimpleTextField views
 * under a LinearLayout root. inflate builds the tree from R.layout.fragment_inventory_details_main
 * and passes the root to bind. bind looks up all thirteen children by id in a fixed order and
 * hands them to the private constructor. The first id not found stops binding with a
 * NullPointerException that names it, so a returned instance holds no null view.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.widgets.text.view.SimpleTextField;

public final class FragmentInventoryDetailsMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The four Buttons come first in bind's lookup order, so a missing button is reported before any
   * missing text field.
   */
  @NonNull
  public final Button btnCancelInventory;

  @NonNull
  public final Button btnCancelToDraftInventory;

  @NonNull
  public final Button btnStartInventory;

  @NonNull
  public final Button btnValidateInventory;

  /**
   * The nine SimpleTextField fields share one type and differ only by the id bind found them with.
   */
  @NonNull
  public final SimpleTextField inventoryDate;

  @NonNull
  public final SimpleTextField inventoryFilter;

  @NonNull
  public final SimpleTextField inventoryLocation;

  @NonNull
  public final SimpleTextField inventoryLot;

  @NonNull
  public final SimpleTextField inventoryOwner;

  @NonNull
  public final SimpleTextField inventoryPack;

  @NonNull
  public final SimpleTextField inventoryPeriod;

  @NonNull
  public final SimpleTextField inventoryProduct;

  @NonNull
  public final SimpleTextField inventoryState;

  /**
   * Private, so only bind builds an instance, always with views it has checked for null. The
   * parameter order matches the lookup order in bind.
   */
  private FragmentInventoryDetailsMainBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnCancelInventory, @NonNull Button btnCancelToDraftInventory,
      @NonNull Button btnStartInventory, @NonNull Button btnValidateInventory,
      @NonNull SimpleTextField inventoryDate, @NonNull SimpleTextField inventoryFilter,
      @NonNull SimpleTextField inventoryLocation, @NonNull SimpleTextField inventoryLot,
      @NonNull SimpleTextField inventoryOwner, @NonNull SimpleTextField inventoryPack,
      @NonNull SimpleTextField inventoryPeriod, @NonNull SimpleTextField inventoryProduct,
      @NonNull SimpleTextField inventoryState) {
    this.rootView = rootView;
    this.btnCancelInventory = btnCancelInventory;
    this.btnCancelToDraftInventory = btnCancelToDraftInventory;
    this.btnStartInventory = btnStartInventory;
    this.btnValidateInventory = btnValidateInventory;
    this.inventoryDate = inventoryDate;
    this.inventoryFilter = inventoryFilter;
    this.inventoryLocation = inventoryLocation;
    this.inventoryLot = inventoryLot;
    this.inventoryOwner = inventoryOwner;
    this.inventoryPack = inventoryPack;
    this.inventoryPeriod = inventoryPeriod;
    this.inventoryProduct = inventoryProduct;
    this.inventoryState = inventoryState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInventoryDetailsMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root stays detached and receives no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentInventoryDetailsMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets it supply layout params while adding waits for the check
    // below. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_inventory_details_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInventoryDetailsMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each search, so a break leaves the missing view's id for the throw after
    // the block. Only the first missing view is named, even if several are absent.
    missingId: {
      id = R.id.btn_cancel_inventory;
      Button btnCancelInventory = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelInventory == null) {
        break missingId;
      }

      id = R.id.btn_cancel_to_draft_inventory;
      Button btnCancelToDraftInventory = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelToDraftInventory == null) {
        break missingId;
      }

      id = R.id.btn_start_inventory;
      Button btnStartInventory = ViewBindings.findChildViewById(rootView, id);
      if (btnStartInventory == null) {
        break missingId;
      }

      id = R.id.btn_validate_inventory;
      Button btnValidateInventory = ViewBindings.findChildViewById(rootView, id);
      if (btnValidateInventory == null) {
        break missingId;
      }

      // From here the lookups cover the text fields; reaching this line means all four buttons
      // were found.
      id = R.id.inventory_date;
      SimpleTextField inventoryDate = ViewBindings.findChildViewById(rootView, id);
      if (inventoryDate == null) {
        break missingId;
      }

      id = R.id.inventory_filter;
      SimpleTextField inventoryFilter = ViewBindings.findChildViewById(rootView, id);
      if (inventoryFilter == null) {
        break missingId;
      }

      id = R.id.inventory_location;
      SimpleTextField inventoryLocation = ViewBindings.findChildViewById(rootView, id);
      if (inventoryLocation == null) {
        break missingId;
      }

      id = R.id.inventory_lot;
      SimpleTextField inventoryLot = ViewBindings.findChildViewById(rootView, id);
      if (inventoryLot == null) {
        break missingId;
      }

      id = R.id.inventory_owner;
      SimpleTextField inventoryOwner = ViewBindings.findChildViewById(rootView, id);
      if (inventoryOwner == null) {
        break missingId;
      }

      id = R.id.inventory_pack;
      SimpleTextField inventoryPack = ViewBindings.findChildViewById(rootView, id);
      if (inventoryPack == null) {
        break missingId;
      }

      id = R.id.inventory_period;
      SimpleTextField inventoryPeriod = ViewBindings.findChildViewById(rootView, id);
      if (inventoryPeriod == null) {
        break missingId;
      }

      id = R.id.inventory_product;
      SimpleTextField inventoryProduct = ViewBindings.findChildViewById(rootView, id);
      if (inventoryProduct == null) {
        break missingId;
      }

      id = R.id.inventory_state;
      SimpleTextField inventoryState = ViewBindings.findChildViewById(rootView, id);
      if (inventoryState == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups succeed. The root must itself be a LinearLayout or
      // the cast throws ClassCastException.
      return new FragmentInventoryDetailsMainBinding((LinearLayout) rootView, btnCancelInventory,
          btnCancelToDraftInventory, btnStartInventory, btnValidateInventory, inventoryDate,
          inventoryFilter, inventoryLocation, inventoryLot, inventoryOwner, inventoryPack,
          inventoryPeriod, inventoryProduct, inventoryState);
    }
    // getResourceName returns package:type/entry, so a missing inventory_lot gives a message
    // ending in id/inventory_lot.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
