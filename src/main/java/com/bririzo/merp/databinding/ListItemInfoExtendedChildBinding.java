/*
 * Gives typed access to the views of the list_item_info_extended_child layout, a row that shows
 * one stock quantity. Both inflate overloads inflate that layout detached, add it to a parent when
 * asked, and hand the root to bind. bind walks a fixed list of ids, stops at the first one it
 * cannot find, and otherwise passes every view to the private constructor. The object only stores
 * references, so callers set text, visibility and listeners through the public fields, and getRoot
 * returns the same LinearLayout for placing in a list.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

/**
 * Holds the views of one list_item_info_extended_child row: one stock quantity (location title, quantity, owner, package, lot, reserved quantity, dates, transfer and update buttons). After bind every field is non-null.
 */
public final class ListItemInfoExtendedChildBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, which returns it typed as LinearLayout so callers
   * need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so bind accepts whatever view class the layout uses for state_view; only
   * View methods are available on it.
   */
  @NonNull
  public final View stateView;

  @NonNull
  public final TextView title;

  /**
   * Each quantity detail is a label, colon and value trio of TextViews held as separate fields, so
   * each part can be shown, hidden or restyled on its own; the owner, package, lot, reserved and
   * date rows below follow the same pattern.
   */
  @NonNull
  public final TextView quantQtyLabel;

  @NonNull
  public final TextView quantQtyColon;

  @NonNull
  public final TextView quantQtyValue;

  @NonNull
  public final TextView quantOwnerLabel;

  @NonNull
  public final TextView quantOwnerColon;

  @NonNull
  public final TextView quantOwnerValue;

  @NonNull
  public final TextView quantPackLabel;

  @NonNull
  public final TextView quantPackColon;

  @NonNull
  public final TextView quantPackValue;

  /**
   * Only the package and lot values have an arrow ImageView beside them; the other trios have
   * none.
   */
  @NonNull
  public final ImageView quantPackImageArrow;

  @NonNull
  public final TextView quantLotLabel;

  @NonNull
  public final TextView quantLotColon;

  @NonNull
  public final TextView quantLotValue;

  @NonNull
  public final ImageView quantLotImageArrow;

  @NonNull
  public final TextView quantReservedQtyLabel;

  @NonNull
  public final TextView quantReservedQtyColon;

  @NonNull
  public final TextView quantReservedQtyValue;

  @NonNull
  public final TextView quantIncomingDateLabel;

  @NonNull
  public final TextView quantIncomingDateColon;

  @NonNull
  public final TextView quantIncomingDateValue;

  @NonNull
  public final TextView quantExpirationDateLabel;

  @NonNull
  public final TextView quantExpirationDateColon;

  @NonNull
  public final TextView quantExpirationDateValue;

  /**
   * btnTransfer, btnUpdate and ivQuantDetails are the row's tappable views; the binding attaches
   * no listeners, so whoever fills the row must set them.
   */
  @NonNull
  public final Button btnTransfer;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final ImageView ivQuantDetails;

  /**
   * Private, so instances only come from bind, after every lookup has succeeded. The parameter
   * order must match the call at the end of bind exactly, because most parameters are TextViews
   * and a swapped pair would still compile.
   */
  private ListItemInfoExtendedChildBinding(@NonNull LinearLayout rootView, @NonNull View stateView, @NonNull TextView title, @NonNull TextView quantQtyLabel, @NonNull TextView quantQtyColon, @NonNull TextView quantQtyValue, @NonNull TextView quantOwnerLabel, @NonNull TextView quantOwnerColon, @NonNull TextView quantOwnerValue, @NonNull TextView quantPackLabel, @NonNull TextView quantPackColon, @NonNull TextView quantPackValue, @NonNull ImageView quantPackImageArrow, @NonNull TextView quantLotLabel, @NonNull TextView quantLotColon, @NonNull TextView quantLotValue, @NonNull ImageView quantLotImageArrow, @NonNull TextView quantReservedQtyLabel, @NonNull TextView quantReservedQtyColon, @NonNull TextView quantReservedQtyValue, @NonNull TextView quantIncomingDateLabel, @NonNull TextView quantIncomingDateColon, @NonNull TextView quantIncomingDateValue, @NonNull TextView quantExpirationDateLabel, @NonNull TextView quantExpirationDateColon, @NonNull TextView quantExpirationDateValue, @NonNull Button btnTransfer, @NonNull Button btnUpdate, @NonNull ImageView ivQuantDetails) {
    this.rootView = rootView;
    this.stateView = stateView;
    this.title = title;
    this.quantQtyLabel = quantQtyLabel;
    this.quantQtyColon = quantQtyColon;
    this.quantQtyValue = quantQtyValue;
    this.quantOwnerLabel = quantOwnerLabel;
    this.quantOwnerColon = quantOwnerColon;
    this.quantOwnerValue = quantOwnerValue;
    this.quantPackLabel = quantPackLabel;
    this.quantPackColon = quantPackColon;
    this.quantPackValue = quantPackValue;
    this.quantPackImageArrow = quantPackImageArrow;
    this.quantLotLabel = quantLotLabel;
    this.quantLotColon = quantLotColon;
    this.quantLotValue = quantLotValue;
    this.quantLotImageArrow = quantLotImageArrow;
    this.quantReservedQtyLabel = quantReservedQtyLabel;
    this.quantReservedQtyColon = quantReservedQtyColon;
    this.quantReservedQtyValue = quantReservedQtyValue;
    this.quantIncomingDateLabel = quantIncomingDateLabel;
    this.quantIncomingDateColon = quantIncomingDateColon;
    this.quantIncomingDateValue = quantIncomingDateValue;
    this.quantExpirationDateLabel = quantExpirationDateLabel;
    this.quantExpirationDateColon = quantExpirationDateColon;
    this.quantExpirationDateValue = quantExpirationDateValue;
    this.btnTransfer = btnTransfer;
    this.btnUpdate = btnUpdate;
    this.ivQuantDetails = ivQuantDetails;
  }

  /**
   * Returns the same root that was inflated or passed to bind on every call.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root is inflated without a parent to resolve its layout_
   * attributes against; the caller gets a detached row and must add it somewhere itself.
   */
  @NonNull
  public static ListItemInfoExtendedChildBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because addView is called on it
   * directly.
   */
  @NonNull
  public static ListItemInfoExtendedChildBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. With true, LayoutInflater would return the parent instead
    // of the row, and bind would then search the wrong view. Passing parent still lets the root's
    // layout params be built for that parent type.
    View root = inflater.inflate(R.layout.list_item_info_extended_child, parent, false);
    // Adding the row by hand keeps the returned root as the row itself while still attaching it
    // when asked.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds every view by id; a missing one fails with the name of its id.
   */
  @NonNull
  public static ListItemInfoExtendedChildBinding bind(@NonNull View rootView) {
    // id always holds the id currently being looked up, so after a break it names the first view
    // that was not found.
    int id;
    // The labelled block is a single exit for every missing view: each failed lookup breaks to the
    // error path below, skipping the remaining lookups and the constructor.
    missingId: {
      id = R.id.state_view;
      // findChildViewById searches the children of rootView and their descendants, not rootView
      // itself, and returns null when nothing matches.
      View stateView = ViewBindings.findChildViewById(rootView, id);
      if (stateView == null) {
        break missingId;
      }

      id = R.id.title;
      // The generic lookup returns the declared type, so a view with this id that is not a
      // TextView throws ClassCastException here rather than taking the missing-view path.
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.quant_qty_label;
      TextView quantQtyLabel = ViewBindings.findChildViewById(rootView, id);
      if (quantQtyLabel == null) {
        break missingId;
      }

      id = R.id.quant_qty_colon;
      TextView quantQtyColon = ViewBindings.findChildViewById(rootView, id);
      if (quantQtyColon == null) {
        break missingId;
      }

      id = R.id.quant_qty_value;
      TextView quantQtyValue = ViewBindings.findChildViewById(rootView, id);
      if (quantQtyValue == null) {
        break missingId;
      }

      id = R.id.quant_owner_label;
      TextView quantOwnerLabel = ViewBindings.findChildViewById(rootView, id);
      if (quantOwnerLabel == null) {
        break missingId;
      }

      id = R.id.quant_owner_colon;
      TextView quantOwnerColon = ViewBindings.findChildViewById(rootView, id);
      if (quantOwnerColon == null) {
        break missingId;
      }

      id = R.id.quant_owner_value;
      TextView quantOwnerValue = ViewBindings.findChildViewById(rootView, id);
      if (quantOwnerValue == null) {
        break missingId;
      }

      id = R.id.quant_pack_label;
      TextView quantPackLabel = ViewBindings.findChildViewById(rootView, id);
      if (quantPackLabel == null) {
        break missingId;
      }

      id = R.id.quant_pack_colon;
      TextView quantPackColon = ViewBindings.findChildViewById(rootView, id);
      if (quantPackColon == null) {
        break missingId;
      }

      id = R.id.quant_pack_value;
      TextView quantPackValue = ViewBindings.findChildViewById(rootView, id);
      if (quantPackValue == null) {
        break missingId;
      }

      id = R.id.quant_pack_image_arrow;
      ImageView quantPackImageArrow = ViewBindings.findChildViewById(rootView, id);
      if (quantPackImageArrow == null) {
        break missingId;
      }

      id = R.id.quant_lot_label;
      TextView quantLotLabel = ViewBindings.findChildViewById(rootView, id);
      if (quantLotLabel == null) {
        break missingId;
      }

      id = R.id.quant_lot_colon;
      TextView quantLotColon = ViewBindings.findChildViewById(rootView, id);
      if (quantLotColon == null) {
        break missingId;
      }

      id = R.id.quant_lot_value;
      TextView quantLotValue = ViewBindings.findChildViewById(rootView, id);
      if (quantLotValue == null) {
        break missingId;
      }

      // Lookups run in field order. If both quant_lot_image_arrow and btn_update were absent, only
      // quant_lot_image_arrow would be reported, because the views after it are never searched.
      id = R.id.quant_lot_image_arrow;
      ImageView quantLotImageArrow = ViewBindings.findChildViewById(rootView, id);
      if (quantLotImageArrow == null) {
        break missingId;
      }

      id = R.id.quant_reserved_qty_label;
      TextView quantReservedQtyLabel = ViewBindings.findChildViewById(rootView, id);
      if (quantReservedQtyLabel == null) {
        break missingId;
      }

      id = R.id.quant_reserved_qty_colon;
      TextView quantReservedQtyColon = ViewBindings.findChildViewById(rootView, id);
      if (quantReservedQtyColon == null) {
        break missingId;
      }

      id = R.id.quant_reserved_qty_value;
      TextView quantReservedQtyValue = ViewBindings.findChildViewById(rootView, id);
      if (quantReservedQtyValue == null) {
        break missingId;
      }

      id = R.id.quant_incoming_date_label;
      TextView quantIncomingDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (quantIncomingDateLabel == null) {
        break missingId;
      }

      id = R.id.quant_incoming_date_colon;
      TextView quantIncomingDateColon = ViewBindings.findChildViewById(rootView, id);
      if (quantIncomingDateColon == null) {
        break missingId;
      }

      id = R.id.quant_incoming_date_value;
      TextView quantIncomingDateValue = ViewBindings.findChildViewById(rootView, id);
      if (quantIncomingDateValue == null) {
        break missingId;
      }

      id = R.id.quant_expiration_date_label;
      TextView quantExpirationDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (quantExpirationDateLabel == null) {
        break missingId;
      }

      id = R.id.quant_expiration_date_colon;
      TextView quantExpirationDateColon = ViewBindings.findChildViewById(rootView, id);
      if (quantExpirationDateColon == null) {
        break missingId;
      }

      id = R.id.quant_expiration_date_value;
      TextView quantExpirationDateValue = ViewBindings.findChildViewById(rootView, id);
      if (quantExpirationDateValue == null) {
        break missingId;
      }

      id = R.id.btn_transfer;
      Button btnTransfer = ViewBindings.findChildViewById(rootView, id);
      if (btnTransfer == null) {
        break missingId;
      }

      id = R.id.btn_update;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.iv_quant_details;
      ImageView ivQuantDetails = ViewBindings.findChildViewById(rootView, id);
      if (ivQuantDetails == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other root class throws
      // ClassCastException even when every id was found.
      return new ListItemInfoExtendedChildBinding((LinearLayout) rootView, stateView, title, quantQtyLabel, quantQtyColon, quantQtyValue, quantOwnerLabel, quantOwnerColon, quantOwnerValue, quantPackLabel, quantPackColon, quantPackValue, quantPackImageArrow, quantLotLabel, quantLotColon, quantLotValue, quantLotImageArrow, quantReservedQtyLabel, quantReservedQtyColon, quantReservedQtyValue, quantIncomingDateLabel, quantIncomingDateColon, quantIncomingDateValue, quantExpirationDateLabel, quantExpirationDateColon, quantExpirationDateValue, btnTransfer, btnUpdate, ivQuantDetails);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry form, so a missing quant_lot_value yields a message ending in
    // "id/quant_lot_value".
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is a NullPointerException, so a caller that wants to recover from a missing view
    // must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
