/*
 * Gives typed access to the views of the list_item_info_lot layout, the header row of a lot or
 * serial number. Either inflate overload inflates the row detached, attaches it to the given
 * parent on request and calls bind. bind fetches every view by id in declaration order and stops
 * at the first absent one with an exception naming it; otherwise it builds the object through the
 * private constructor. The fields are only references, so text, visibility and listeners are set
 * by whoever holds the binding, and getRoot returns the row for placing in a list.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

/**
 * Holds the views of one list_item_info_lot row: the header of a lot/serial (name, product, quantity, dates, company, details button). After bind every field is non-null.
 */
public final class ListItemInfoLotBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot with its LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * lotText stands alone, with no label or colon.
   */
  @NonNull
  public final TextView lotText;

  /**
   * Product, quantity, the four dates and company are each shown as label, colon and value
   * TextViews held separately, so each part can be hidden or restyled on its own.
   */
  @NonNull
  public final TextView productLabel;

  @NonNull
  public final TextView productColon;

  @NonNull
  public final TextView productValue;

  /**
   * productImageArrow is the only arrow in this row and sits beside the product value.
   */
  @NonNull
  public final ImageView productImageArrow;

  @NonNull
  public final TextView qtyLabel;

  @NonNull
  public final TextView qtyColon;

  @NonNull
  public final TextView qtyValue;

  @NonNull
  public final TextView bestDateLabel;

  @NonNull
  public final TextView bestDateColon;

  @NonNull
  public final TextView bestDateValue;

  @NonNull
  public final TextView removalDateLabel;

  @NonNull
  public final TextView removalDateColon;

  @NonNull
  public final TextView removalDateValue;

  @NonNull
  public final TextView alertDateLabel;

  @NonNull
  public final TextView alertDateColon;

  @NonNull
  public final TextView alertDateValue;

  @NonNull
  public final TextView endDateLabel;

  @NonNull
  public final TextView endDateColon;

  @NonNull
  public final TextView endDateValue;

  @NonNull
  public final TextView companyLabel;

  @NonNull
  public final TextView companyColon;

  @NonNull
  public final TextView companyValue;

  /**
   * ivDetails is an ImageView, not a Button; the binding adds no click handling to it.
   */
  @NonNull
  public final ImageView ivDetails;

  /**
   * Only bind calls this constructor. With 22 TextView parameters, the order here and in the call
   * at the end of bind must match exactly; a swap would compile and wire the wrong views.
   */
  private ListItemInfoLotBinding(@NonNull LinearLayout rootView, @NonNull TextView lotText, @NonNull TextView productLabel, @NonNull TextView productColon, @NonNull TextView productValue, @NonNull ImageView productImageArrow, @NonNull TextView qtyLabel, @NonNull TextView qtyColon, @NonNull TextView qtyValue, @NonNull TextView bestDateLabel, @NonNull TextView bestDateColon, @NonNull TextView bestDateValue, @NonNull TextView removalDateLabel, @NonNull TextView removalDateColon, @NonNull TextView removalDateValue, @NonNull TextView alertDateLabel, @NonNull TextView alertDateColon, @NonNull TextView alertDateValue, @NonNull TextView endDateLabel, @NonNull TextView endDateColon, @NonNull TextView endDateValue, @NonNull TextView companyLabel, @NonNull TextView companyColon, @NonNull TextView companyValue, @NonNull ImageView ivDetails) {
    this.rootView = rootView;
    this.lotText = lotText;
    this.productLabel = productLabel;
    this.productColon = productColon;
    this.productValue = productValue;
    this.productImageArrow = productImageArrow;
    this.qtyLabel = qtyLabel;
    this.qtyColon = qtyColon;
    this.qtyValue = qtyValue;
    this.bestDateLabel = bestDateLabel;
    this.bestDateColon = bestDateColon;
    this.bestDateValue = bestDateValue;
    this.removalDateLabel = removalDateLabel;
    this.removalDateColon = removalDateColon;
    this.removalDateValue = removalDateValue;
    this.alertDateLabel = alertDateLabel;
    this.alertDateColon = alertDateColon;
    this.alertDateValue = alertDateValue;
    this.endDateLabel = endDateLabel;
    this.endDateColon = endDateColon;
    this.endDateValue = endDateValue;
    this.companyLabel = companyLabel;
    this.companyColon = companyColon;
    this.companyValue = companyValue;
    this.ivDetails = ivDetails;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same instance on every call.
    return rootView;
  }

  @NonNull
  public static ListItemInfoLotBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the row is created detached, and the layout_ attributes of its root are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemInfoLotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the row itself; with true the inflater would
    // return parent, and bind would search that instead.
    View root = inflater.inflate(R.layout.list_item_info_lot, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds every view by id; a missing one fails with the name of its id.
   */
  @NonNull
  public static ListItemInfoLotBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup so that after a break it still holds the id that failed.
    int id;
    missingId: {
      // Lookups run in field order. If qty_value and company_value were both absent, only
      // qty_value would be reported, because the break skips every later lookup.
      id = R.id.lot_text;
      // findChildViewById looks among the root's descendants, not at the root itself. The TextView
      // declaration fixes the generic return type, so a matching view of another class raises
      // ClassCastException here.
      TextView lotText = ViewBindings.findChildViewById(rootView, id);
      if (lotText == null) {
        break missingId;
      }

      id = R.id.product_label;
      TextView productLabel = ViewBindings.findChildViewById(rootView, id);
      if (productLabel == null) {
        break missingId;
      }

      id = R.id.product_colon;
      TextView productColon = ViewBindings.findChildViewById(rootView, id);
      if (productColon == null) {
        break missingId;
      }

      id = R.id.product_value;
      TextView productValue = ViewBindings.findChildViewById(rootView, id);
      if (productValue == null) {
        break missingId;
      }

      id = R.id.product_image_arrow;
      ImageView productImageArrow = ViewBindings.findChildViewById(rootView, id);
      if (productImageArrow == null) {
        break missingId;
      }

      id = R.id.qty_label;
      TextView qtyLabel = ViewBindings.findChildViewById(rootView, id);
      if (qtyLabel == null) {
        break missingId;
      }

      id = R.id.qty_colon;
      TextView qtyColon = ViewBindings.findChildViewById(rootView, id);
      if (qtyColon == null) {
        break missingId;
      }

      id = R.id.qty_value;
      TextView qtyValue = ViewBindings.findChildViewById(rootView, id);
      if (qtyValue == null) {
        break missingId;
      }

      id = R.id.best_date_label;
      TextView bestDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (bestDateLabel == null) {
        break missingId;
      }

      id = R.id.best_date_colon;
      TextView bestDateColon = ViewBindings.findChildViewById(rootView, id);
      if (bestDateColon == null) {
        break missingId;
      }

      id = R.id.best_date_value;
      TextView bestDateValue = ViewBindings.findChildViewById(rootView, id);
      if (bestDateValue == null) {
        break missingId;
      }

      id = R.id.removal_date_label;
      TextView removalDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (removalDateLabel == null) {
        break missingId;
      }

      id = R.id.removal_date_colon;
      TextView removalDateColon = ViewBindings.findChildViewById(rootView, id);
      if (removalDateColon == null) {
        break missingId;
      }

      id = R.id.removal_date_value;
      TextView removalDateValue = ViewBindings.findChildViewById(rootView, id);
      if (removalDateValue == null) {
        break missingId;
      }

      id = R.id.alert_date_label;
      TextView alertDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (alertDateLabel == null) {
        break missingId;
      }

      id = R.id.alert_date_colon;
      TextView alertDateColon = ViewBindings.findChildViewById(rootView, id);
      if (alertDateColon == null) {
        break missingId;
      }

      id = R.id.alert_date_value;
      TextView alertDateValue = ViewBindings.findChildViewById(rootView, id);
      if (alertDateValue == null) {
        break missingId;
      }

      id = R.id.end_date_label;
      TextView endDateLabel = ViewBindings.findChildViewById(rootView, id);
      if (endDateLabel == null) {
        break missingId;
      }

      id = R.id.end_date_colon;
      TextView endDateColon = ViewBindings.findChildViewById(rootView, id);
      if (endDateColon == null) {
        break missingId;
      }

      id = R.id.end_date_value;
      TextView endDateValue = ViewBindings.findChildViewById(rootView, id);
      if (endDateValue == null) {
        break missingId;
      }

      id = R.id.company_label;
      TextView companyLabel = ViewBindings.findChildViewById(rootView, id);
      if (companyLabel == null) {
        break missingId;
      }

      id = R.id.company_colon;
      TextView companyColon = ViewBindings.findChildViewById(rootView, id);
      if (companyColon == null) {
        break missingId;
      }

      id = R.id.company_value;
      TextView companyValue = ViewBindings.findChildViewById(rootView, id);
      if (companyValue == null) {
        break missingId;
      }

      id = R.id.iv_details;
      ImageView ivDetails = ViewBindings.findChildViewById(rootView, id);
      if (ivDetails == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; any other root class fails with ClassCastException
      // after all lookups have succeeded.
      return new ListItemInfoLotBinding((LinearLayout) rootView, lotText, productLabel, productColon, productValue, productImageArrow, qtyLabel, qtyColon, qtyValue, bestDateLabel, bestDateColon, bestDateValue, removalDateLabel, removalDateColon, removalDateValue, alertDateLabel, alertDateColon, alertDateValue, endDateLabel, endDateColon, endDateValue, companyLabel, companyColon, companyValue, ivDetails);
    }
    // Runs only after a break. getResourceName gives the package:type/entry name, so a missing
    // end_date_value produces "Missing required view with ID: " followed by a name ending in
    // "id/end_date_value".
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as NullPointerException rather than a dedicated type, so a caller that
    // wants to recover must catch that.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
