/*
 * Binds the quality_check_lot_item layout: a CardView root holding a RelativeLayout background, an
 * image button named changeLot, and text views for location, lot, product name and quantity. bind
 * finds these six children by id in a fixed order and stops at the first one missing, throwing
 * with that id's resource name. inflate creates the layout and delegates to bind. The returned
 * object exposes each view as a final public field, for the caller to fill with data or attach
 * listeners to.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class QualityCheckLotItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Public and final like the other view fields: set once in the constructor from bind's lookups
   * and never reassigned.
   */
  @NonNull
  public final RelativeLayout backgroundView;

  @NonNull
  public final ImageButton changeLot;

  @NonNull
  public final TextView location;

  @NonNull
  public final TextView productLot;

  @NonNull
  public final TextView productName;

  @NonNull
  public final TextView productQty;

  private QualityCheckLotItemBinding(@NonNull CardView rootView,
      @NonNull RelativeLayout backgroundView, @NonNull ImageButton changeLot,
      @NonNull TextView location, @NonNull TextView productLot, @NonNull TextView productName,
      @NonNull TextView productQty) {
    this.rootView = rootView;
    this.backgroundView = backgroundView;
    this.changeLot = changeLot;
    this.location = location;
    this.productLot = productLot;
    this.productName = productName;
    this.productQty = productQty;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static QualityCheckLotItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QualityCheckLotItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets it supply layout params without attaching the view; the
    // attach, if requested, follows as a separate addView.
    View root = inflater.inflate(R.layout.quality_check_lot_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QualityCheckLotItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.background_view;
      RelativeLayout backgroundView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundView == null) {
        break missingId;
      }

      id = R.id.change_lot;
      ImageButton changeLot = ViewBindings.findChildViewById(rootView, id);
      if (changeLot == null) {
        break missingId;
      }

      // A null from the lookup means no view with this id was found under the root, which sends
      // control to the throw below.
      id = R.id.location;
      TextView location = ViewBindings.findChildViewById(rootView, id);
      if (location == null) {
        break missingId;
      }

      id = R.id.product_lot;
      TextView productLot = ViewBindings.findChildViewById(rootView, id);
      if (productLot == null) {
        break missingId;
      }

      id = R.id.product_name;
      TextView productName = ViewBindings.findChildViewById(rootView, id);
      if (productName == null) {
        break missingId;
      }

      id = R.id.product_qty;
      TextView productQty = ViewBindings.findChildViewById(rootView, id);
      if (productQty == null) {
        break missingId;
      }

      // The cast requires the layout root to be a CardView; the six views are passed in field
      // order.
      return new QualityCheckLotItemBinding((CardView) rootView, backgroundView, changeLot, location,
          productLot, productName, productQty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
