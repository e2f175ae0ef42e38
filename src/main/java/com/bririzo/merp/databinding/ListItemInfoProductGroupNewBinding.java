/*
 * Gives typed access to the views of the list_item_info_product_group_new layout, the header row
 * of a product with its details, stock figures and action buttons. Both inflate overloads inflate
 * the row without attaching it through the inflater, add it to a parent when requested, and pass
 * it to bind. bind looks up all 34 child views in declaration order, aborts at the first missing
 * one with an exception naming its id, and otherwise builds the object through the private
 * constructor. The binding holds references only; content, visibility, images and click handling
 * are set by the caller, and getRoot returns the row itself.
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
 * Holds the views of one list_item_info_product_group_new row: the header of a product (title, image, category, barcode, price, weight, volume, on hand, forecasted, buttons). After bind every field is non-null.
 */
public final class ListItemInfoProductGroupNewBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot, typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so the layout may use any view class for state_view; only View methods
   * are available on it.
   */
  @NonNull
  public final View stateView;

  @NonNull
  public final TextView productTitle;

  /**
   * productImage is only a reference; the binding loads no image, so whoever fills the row must
   * set its drawable or bitmap.
   */
  @NonNull
  public final ImageView productImage;

  /**
   * additionText is a lone TextView with no label or colon.
   */
  @NonNull
  public final TextView additionText;

  /**
   * Category, EAN13, weight, volume, on hand, forecasted, picking bin max and replenishment point
   * each use a label, colon and value TextView trio, held separately so each part can be hidden or
   * restyled on its own.
   */
  @NonNull
  public final TextView productCategoryLabel;

  @NonNull
  public final TextView productCategoryColon;

  @NonNull
  public final TextView productCategoryValue;

  @NonNull
  public final TextView productEan13Label;

  @NonNull
  public final TextView productEan13Colon;

  @NonNull
  public final TextView productEan13Value;

  /**
   * productPriceValue has no label or colon, unlike the trios around it.
   */
  @NonNull
  public final TextView productPriceValue;

  @NonNull
  public final TextView productWeightLabel;

  @NonNull
  public final TextView productWeightColon;

  @NonNull
  public final TextView productWeightValue;

  @NonNull
  public final TextView productVolumeLabel;

  @NonNull
  public final TextView productVolumeColon;

  @NonNull
  public final TextView productVolumeValue;

  @NonNull
  public final TextView productOnHandLabel;

  @NonNull
  public final TextView productOnHandColon;

  @NonNull
  public final TextView productOnHandValue;

  @NonNull
  public final TextView productForecastedLabel;

  @NonNull
  public final TextView productForecastedColon;

  @NonNull
  public final TextView productForecastedValue;

  /**
   * productForecastedInfoButton is typed ImageView, not Button, so only ImageView methods are
   * available on it.
   */
  @NonNull
  public final ImageView productForecastedInfoButton;

  @NonNull
  public final TextView pickingBinMaxLabel;

  @NonNull
  public final TextView pickingBinMaxColon;

  @NonNull
  public final TextView pickingBinMaxValue;

  @NonNull
  public final TextView replenishmentPointLabel;

  @NonNull
  public final TextView replenishmentPointColon;

  @NonNull
  public final TextView replenishmentPointValue;

  /**
   * The three Buttons and ivProductDetails are the row's action views; the binding attaches no
   * listeners to any of them.
   */
  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final Button btnSetBarcode;

  @NonNull
  public final Button btnReplenish;

  @NonNull
  public final ImageView ivProductDetails;

  /**
   * Only bind calls this, with every view already found. It takes 35 parameters, 27 of them
   * TextViews, so the order here must match the call at the end of bind exactly; a swapped pair of
   * TextViews would compile and wire the wrong views.
   */
  private ListItemInfoProductGroupNewBinding(@NonNull LinearLayout rootView, @NonNull View stateView, @NonNull TextView productTitle, @NonNull ImageView productImage, @NonNull TextView additionText, @NonNull TextView productCategoryLabel, @NonNull TextView productCategoryColon, @NonNull TextView productCategoryValue, @NonNull TextView productEan13Label, @NonNull TextView productEan13Colon, @NonNull TextView productEan13Value, @NonNull TextView productPriceValue, @NonNull TextView productWeightLabel, @NonNull TextView productWeightColon, @NonNull TextView productWeightValue, @NonNull TextView productVolumeLabel, @NonNull TextView productVolumeColon, @NonNull TextView productVolumeValue, @NonNull TextView productOnHandLabel, @NonNull TextView productOnHandColon, @NonNull TextView productOnHandValue, @NonNull TextView productForecastedLabel, @NonNull TextView productForecastedColon, @NonNull TextView productForecastedValue, @NonNull ImageView productForecastedInfoButton, @NonNull TextView pickingBinMaxLabel, @NonNull TextView pickingBinMaxColon, @NonNull TextView pickingBinMaxValue, @NonNull TextView replenishmentPointLabel, @NonNull TextView replenishmentPointColon, @NonNull TextView replenishmentPointValue, @NonNull Button btnUpdate, @NonNull Button btnSetBarcode, @NonNull Button btnReplenish, @NonNull ImageView ivProductDetails) {
    this.rootView = rootView;
    this.stateView = stateView;
    this.productTitle = productTitle;
    this.productImage = productImage;
    this.additionText = additionText;
    this.productCategoryLabel = productCategoryLabel;
    this.productCategoryColon = productCategoryColon;
    this.productCategoryValue = productCategoryValue;
    this.productEan13Label = productEan13Label;
    this.productEan13Colon = productEan13Colon;
    this.productEan13Value = productEan13Value;
    this.productPriceValue = productPriceValue;
    this.productWeightLabel = productWeightLabel;
    this.productWeightColon = productWeightColon;
    this.productWeightValue = productWeightValue;
    this.productVolumeLabel = productVolumeLabel;
    this.productVolumeColon = productVolumeColon;
    this.productVolumeValue = productVolumeValue;
    this.productOnHandLabel = productOnHandLabel;
    this.productOnHandColon = productOnHandColon;
    this.productOnHandValue = productOnHandValue;
    this.productForecastedLabel = productForecastedLabel;
    this.productForecastedColon = productForecastedColon;
    this.productForecastedValue = productForecastedValue;
    this.productForecastedInfoButton = productForecastedInfoButton;
    this.pickingBinMaxLabel = pickingBinMaxLabel;
    this.pickingBinMaxColon = pickingBinMaxColon;
    this.pickingBinMaxValue = pickingBinMaxValue;
    this.replenishmentPointLabel = replenishmentPointLabel;
    this.replenishmentPointColon = replenishmentPointColon;
    this.replenishmentPointValue = replenishmentPointValue;
    this.btnUpdate = btnUpdate;
    this.btnSetBarcode = btnSetBarcode;
    this.btnReplenish = btnReplenish;
    this.ivProductDetails = ivProductDetails;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root on every call.
    return rootView;
  }

  @NonNull
  public static ListItemInfoProductGroupNewBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the row is inflated detached and its root's layout_ attributes have no
    // parent to be resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemInfoProductGroupNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false: with true, the inflater would return parent instead of the
    // row, and bind would search the parent. Passing parent still builds layout params suited to
    // it.
    View root = inflater.inflate(R.layout.list_item_info_product_group_new, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds every view by id; a missing one fails with the name of its id.
   */
  @NonNull
  public static ListItemInfoProductGroupNewBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so after a break it holds the id of the first view not found.
    int id;
    // Any failed lookup breaks out of this block to the error path, skipping the remaining lookups
    // and the constructor.
    missingId: {
      id = R.id.state_view;
      // findChildViewById searches the root's children and their descendants, not the root itself,
      // and gives null when nothing matches.
      View stateView = ViewBindings.findChildViewById(rootView, id);
      if (stateView == null) {
        break missingId;
      }

      id = R.id.product_title;
      // The generic lookup returns the declared type, so a product_title view that is not a
      // TextView throws ClassCastException here instead of the missing-view error.
      TextView productTitle = ViewBindings.findChildViewById(rootView, id);
      if (productTitle == null) {
        break missingId;
      }

      id = R.id.product_image;
      ImageView productImage = ViewBindings.findChildViewById(rootView, id);
      if (productImage == null) {
        break missingId;
      }

      id = R.id.addition_text;
      TextView additionText = ViewBindings.findChildViewById(rootView, id);
      if (additionText == null) {
        break missingId;
      }

      id = R.id.product_category_label;
      TextView productCategoryLabel = ViewBindings.findChildViewById(rootView, id);
      if (productCategoryLabel == null) {
        break missingId;
      }

      id = R.id.product_category_colon;
      TextView productCategoryColon = ViewBindings.findChildViewById(rootView, id);
      if (productCategoryColon == null) {
        break missingId;
      }

      id = R.id.product_category_value;
      TextView productCategoryValue = ViewBindings.findChildViewById(rootView, id);
      if (productCategoryValue == null) {
        break missingId;
      }

      id = R.id.product_ean13_label;
      TextView productEan13Label = ViewBindings.findChildViewById(rootView, id);
      if (productEan13Label == null) {
        break missingId;
      }

      id = R.id.product_ean13_colon;
      TextView productEan13Colon = ViewBindings.findChildViewById(rootView, id);
      if (productEan13Colon == null) {
        break missingId;
      }

      id = R.id.product_ean13_value;
      TextView productEan13Value = ViewBindings.findChildViewById(rootView, id);
      if (productEan13Value == null) {
        break missingId;
      }

      // Lookups run in field order. If product_price_value and btn_replenish were both absent,
      // only product_price_value would be reported, because every later lookup is skipped.
      id = R.id.product_price_value;
      TextView productPriceValue = ViewBindings.findChildViewById(rootView, id);
      if (productPriceValue == null) {
        break missingId;
      }

      id = R.id.product_weight_label;
      TextView productWeightLabel = ViewBindings.findChildViewById(rootView, id);
      if (productWeightLabel == null) {
        break missingId;
      }

      id = R.id.product_weight_colon;
      TextView productWeightColon = ViewBindings.findChildViewById(rootView, id);
      if (productWeightColon == null) {
        break missingId;
      }

      id = R.id.product_weight_value;
      TextView productWeightValue = ViewBindings.findChildViewById(rootView, id);
      if (productWeightValue == null) {
        break missingId;
      }

      id = R.id.product_volume_label;
      TextView productVolumeLabel = ViewBindings.findChildViewById(rootView, id);
      if (productVolumeLabel == null) {
        break missingId;
      }

      id = R.id.product_volume_colon;
      TextView productVolumeColon = ViewBindings.findChildViewById(rootView, id);
      if (productVolumeColon == null) {
        break missingId;
      }

      id = R.id.product_volume_value;
      TextView productVolumeValue = ViewBindings.findChildViewById(rootView, id);
      if (productVolumeValue == null) {
        break missingId;
      }

      id = R.id.product_on_hand_label;
      TextView productOnHandLabel = ViewBindings.findChildViewById(rootView, id);
      if (productOnHandLabel == null) {
        break missingId;
      }

      id = R.id.product_on_hand_colon;
      TextView productOnHandColon = ViewBindings.findChildViewById(rootView, id);
      if (productOnHandColon == null) {
        break missingId;
      }

      id = R.id.product_on_hand_value;
      TextView productOnHandValue = ViewBindings.findChildViewById(rootView, id);
      if (productOnHandValue == null) {
        break missingId;
      }

      id = R.id.product_forecasted_label;
      TextView productForecastedLabel = ViewBindings.findChildViewById(rootView, id);
      if (productForecastedLabel == null) {
        break missingId;
      }

      id = R.id.product_forecasted_colon;
      TextView productForecastedColon = ViewBindings.findChildViewById(rootView, id);
      if (productForecastedColon == null) {
        break missingId;
      }

      id = R.id.product_forecasted_value;
      TextView productForecastedValue = ViewBindings.findChildViewById(rootView, id);
      if (productForecastedValue == null) {
        break missingId;
      }

      id = R.id.product_forecasted_info_button;
      ImageView productForecastedInfoButton = ViewBindings.findChildViewById(rootView, id);
      if (productForecastedInfoButton == null) {
        break missingId;
      }

      id = R.id.picking_bin_max_label;
      TextView pickingBinMaxLabel = ViewBindings.findChildViewById(rootView, id);
      if (pickingBinMaxLabel == null) {
        break missingId;
      }

      id = R.id.picking_bin_max_colon;
      TextView pickingBinMaxColon = ViewBindings.findChildViewById(rootView, id);
      if (pickingBinMaxColon == null) {
        break missingId;
      }

      id = R.id.picking_bin_max_value;
      TextView pickingBinMaxValue = ViewBindings.findChildViewById(rootView, id);
      if (pickingBinMaxValue == null) {
        break missingId;
      }

      id = R.id.replenishment_point_label;
      TextView replenishmentPointLabel = ViewBindings.findChildViewById(rootView, id);
      if (replenishmentPointLabel == null) {
        break missingId;
      }

      id = R.id.replenishment_point_colon;
      TextView replenishmentPointColon = ViewBindings.findChildViewById(rootView, id);
      if (replenishmentPointColon == null) {
        break missingId;
      }

      id = R.id.replenishment_point_value;
      TextView replenishmentPointValue = ViewBindings.findChildViewById(rootView, id);
      if (replenishmentPointValue == null) {
        break missingId;
      }

      // btn_update is also looked up by other row bindings; the search is confined to this row's
      // descendants, so the shared id only matches views inside this row.
      id = R.id.btn_update;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.btn_set_barcode;
      Button btnSetBarcode = ViewBindings.findChildViewById(rootView, id);
      if (btnSetBarcode == null) {
        break missingId;
      }

      // The same scoping applies to btn_replenish, which the location group row uses as well.
      id = R.id.btn_replenish;
      Button btnReplenish = ViewBindings.findChildViewById(rootView, id);
      if (btnReplenish == null) {
        break missingId;
      }

      id = R.id.iv_product_details;
      ImageView ivProductDetails = ViewBindings.findChildViewById(rootView, id);
      if (ivProductDetails == null) {
        break missingId;
      }

      // The cast needs the root to be a LinearLayout; any other root class throws
      // ClassCastException even after every lookup has succeeded.
      return new ListItemInfoProductGroupNewBinding((LinearLayout) rootView, stateView, productTitle, productImage, additionText, productCategoryLabel, productCategoryColon, productCategoryValue, productEan13Label, productEan13Colon, productEan13Value, productPriceValue, productWeightLabel, productWeightColon, productWeightValue, productVolumeLabel, productVolumeColon, productVolumeValue, productOnHandLabel, productOnHandColon, productOnHandValue, productForecastedLabel, productForecastedColon, productForecastedValue, productForecastedInfoButton, pickingBinMaxLabel, pickingBinMaxColon, pickingBinMaxValue, replenishmentPointLabel, replenishmentPointColon, replenishmentPointValue, btnUpdate, btnSetBarcode, btnReplenish, ivProductDetails);
    }
    // Reached only through a break. getResourceName gives the package:type/entry name of the
    // failing id, so a missing iv_product_details yields a message ending in
    // "id/iv_product_details".
    String missingId = rootView.getResources().getResourceName(id);
    // The missing view is reported as NullPointerException, so a caller that wants to handle a
    // mismatched layout must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
