/*
 * Gives typed access to the views of the list_item_info_location_group layout, the header row of a
 * location or package. inflate creates the row detached, adds it to the parent when asked, and
 * passes it to bind. bind looks each id up in a fixed order and builds the object only when all of
 * them are found. Callers then fill the public fields and place the row through getRoot.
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
 * Holds the views of one list_item_info_location_group row: the header of a location or package (name, barcode or location, type, parent, replenish button). After bind every field is non-null.
 */
public final class ListItemInfoLocationGroupBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView locationTitle;

  /**
   * Barcode, type and parent each use a label, colon and value TextView trio; only the barcode
   * trio has an arrow image beside it.
   */
  @NonNull
  public final TextView locationBarcodeLabel;

  @NonNull
  public final TextView locationBarcodeColon;

  @NonNull
  public final TextView locationBarcodeValue;

  @NonNull
  public final ImageView locationBarcodeImageArrow;

  @NonNull
  public final TextView locationTypeLabel;

  @NonNull
  public final TextView locationTypeColon;

  @NonNull
  public final TextView locationTypeValue;

  @NonNull
  public final TextView locationParentLabel;

  @NonNull
  public final TextView locationParentColon;

  @NonNull
  public final TextView locationParentValue;

  /**
   * btnReplenish is the only Button in this row; the binding sets no listener on it.
   */
  @NonNull
  public final Button btnReplenish;

  /**
   * Only bind calls this, after every lookup has succeeded. The arguments must stay in the same
   * order as the call in bind, since the TextView parameters are interchangeable to the compiler.
   */
  private ListItemInfoLocationGroupBinding(@NonNull LinearLayout rootView, @NonNull TextView locationTitle, @NonNull TextView locationBarcodeLabel, @NonNull TextView locationBarcodeColon, @NonNull TextView locationBarcodeValue, @NonNull ImageView locationBarcodeImageArrow, @NonNull TextView locationTypeLabel, @NonNull TextView locationTypeColon, @NonNull TextView locationTypeValue, @NonNull TextView locationParentLabel, @NonNull TextView locationParentColon, @NonNull TextView locationParentValue, @NonNull Button btnReplenish) {
    this.rootView = rootView;
    this.locationTitle = locationTitle;
    this.locationBarcodeLabel = locationBarcodeLabel;
    this.locationBarcodeColon = locationBarcodeColon;
    this.locationBarcodeValue = locationBarcodeValue;
    this.locationBarcodeImageArrow = locationBarcodeImageArrow;
    this.locationTypeLabel = locationTypeLabel;
    this.locationTypeColon = locationTypeColon;
    this.locationTypeValue = locationTypeValue;
    this.locationParentLabel = locationParentLabel;
    this.locationParentColon = locationParentColon;
    this.locationParentValue = locationParentValue;
    this.btnReplenish = btnReplenish;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemInfoLocationGroupBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attaching: the row comes back detached, without layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemInfoLocationGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the row itself rather than the parent. The
    // row is added by hand below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.list_item_info_location_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Finds every view by id; a missing one fails with the name of its id.
   */
  @NonNull
  public static ListItemInfoLocationGroupBinding bind(@NonNull View rootView) {
    // id tracks the current lookup so that the error path can name the first missing view.
    int id;
    // Every failed lookup breaks out of this block, skipping the rest of the lookups and the
    // constructor.
    missingId: {
      id = R.id.location_title;
      // The lookup returns the declared type TextView, so a view with this id of another class
      // throws ClassCastException instead of reaching the missing-view path.
      TextView locationTitle = ViewBindings.findChildViewById(rootView, id);
      if (locationTitle == null) {
        break missingId;
      }

      id = R.id.location_barcode_label;
      TextView locationBarcodeLabel = ViewBindings.findChildViewById(rootView, id);
      if (locationBarcodeLabel == null) {
        break missingId;
      }

      id = R.id.location_barcode_colon;
      TextView locationBarcodeColon = ViewBindings.findChildViewById(rootView, id);
      if (locationBarcodeColon == null) {
        break missingId;
      }

      id = R.id.location_barcode_value;
      TextView locationBarcodeValue = ViewBindings.findChildViewById(rootView, id);
      if (locationBarcodeValue == null) {
        break missingId;
      }

      id = R.id.location_barcode_image_arrow;
      ImageView locationBarcodeImageArrow = ViewBindings.findChildViewById(rootView, id);
      if (locationBarcodeImageArrow == null) {
        break missingId;
      }

      id = R.id.location_type_label;
      TextView locationTypeLabel = ViewBindings.findChildViewById(rootView, id);
      if (locationTypeLabel == null) {
        break missingId;
      }

      id = R.id.location_type_colon;
      TextView locationTypeColon = ViewBindings.findChildViewById(rootView, id);
      if (locationTypeColon == null) {
        break missingId;
      }

      id = R.id.location_type_value;
      TextView locationTypeValue = ViewBindings.findChildViewById(rootView, id);
      if (locationTypeValue == null) {
        break missingId;
      }

      id = R.id.location_parent_label;
      TextView locationParentLabel = ViewBindings.findChildViewById(rootView, id);
      if (locationParentLabel == null) {
        break missingId;
      }

      id = R.id.location_parent_colon;
      TextView locationParentColon = ViewBindings.findChildViewById(rootView, id);
      if (locationParentColon == null) {
        break missingId;
      }

      id = R.id.location_parent_value;
      TextView locationParentValue = ViewBindings.findChildViewById(rootView, id);
      if (locationParentValue == null) {
        break missingId;
      }

      id = R.id.btn_replenish;
      Button btnReplenish = ViewBindings.findChildViewById(rootView, id);
      if (btnReplenish == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout; any other root class throws ClassCastException.
      return new ListItemInfoLocationGroupBinding((LinearLayout) rootView, locationTitle, locationBarcodeLabel, locationBarcodeColon, locationBarcodeValue, locationBarcodeImageArrow, locationTypeLabel, locationTypeColon, locationTypeValue, locationParentLabel, locationParentColon, locationParentValue, btnReplenish);
    }
    // Reached only by a break. For a missing btn_replenish the message ends in "id/btn_replenish",
    // and no earlier id is reported because all of those were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
