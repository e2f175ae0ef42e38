/*
 * Ties the views of one RFID tag row layout to typed fields, so callers reach them without looking
 * each one up again. Either inflate overload inflates the layout and hands the root to bind. Bind
 * looks up the five required children by id in a fixed order and builds the binding only when all
 * are found. The first absent view ends the lookup, and its resource name goes into a
 * NullPointerException.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

/**
 * Holds the views of one rfid_tag_item row: the check box, the tag, its SGTIN, its signal and
 * the Locate link. The root is a LinearLayout.
 */
public final class RfidTagItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox checkbox;

  @NonNull
  public final TextView labelLocate;

  @NonNull
  public final TextView rssiText;

  @NonNull
  public final TextView sgtinText;

  @NonNull
  public final TextView tagText;

  private RfidTagItemBinding(@NonNull LinearLayout rootView, @NonNull CheckBox checkbox,
      @NonNull TextView labelLocate, @NonNull TextView rssiText, @NonNull TextView sgtinText,
      @NonNull TextView tagText) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.labelLocate = labelLocate;
    this.rssiText = rssiText;
    this.sgtinText = sgtinText;
    this.tagText = tagText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RfidTagItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach request, so the row gets no layout params from a parent and
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RfidTagItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false here so that inflate returns the row itself, not the parent, and the row
    // becomes the binding root; attaching happens below through addView.
    View root = inflater.inflate(R.layout.rfid_tag_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RfidTagItemBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still holding the missing view's id,
    // which the code after the block turns into a name.
    missingId: {
      id = R.id.checkbox;
      CheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.label_locate;
      TextView labelLocate = ViewBindings.findChildViewById(rootView, id);
      if (labelLocate == null) {
        break missingId;
      }

      id = R.id.rssi_text;
      TextView rssiText = ViewBindings.findChildViewById(rootView, id);
      if (rssiText == null) {
        break missingId;
      }

      id = R.id.sgtin_text;
      TextView sgtinText = ViewBindings.findChildViewById(rootView, id);
      if (sgtinText == null) {
        break missingId;
      }

      id = R.id.tag_text;
      TextView tagText = ViewBindings.findChildViewById(rootView, id);
      if (tagText == null) {
        break missingId;
      }

      // The cast relies on the layout's root being a LinearLayout, as getRoot declares.
      return new RfidTagItemBinding((LinearLayout) rootView, checkbox, labelLocate, rssiText,
          sgtinText, tagText);
    }
    // Reached only after a break; for example, a row without label_locate gives a message ending
    // in that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
