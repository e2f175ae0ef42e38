/*
 * Binds the list_item_attachment_edit row: a LinearLayout holding a remove ImageButton and a title
 * TextView. inflate builds the row and calls bind, which resolves both children by id and either
 * returns the filled binding or throws for the first id it cannot find. Callers then set the title
 * text and attach a click handler to btnRemove through the public fields.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class ListItemAttachmentEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnRemove;

  @NonNull
  public final TextView title;

  private ListItemAttachmentEditBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnRemove, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnRemove = btnRemove;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemAttachmentEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemAttachmentEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that bind receives the row itself; attaching to a parent happens
    // only after inflation.
    View root = inflater.inflate(R.layout.list_item_attachment_edit, parent, false);
    // Requesting attachment with a null parent makes addView throw.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemAttachmentEditBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error message.
    int id;
    missingId: {
      // btn_remove is checked before title, so if both are missing the exception names btn_remove.
      ImageButton btnRemove = ViewBindings.findChildViewById(rootView, R.id.btn_remove);
      if (btnRemove == null) {
        id = R.id.btn_remove;
        break missingId;
      }

      // The title lookup covers the whole subtree, so the TextView may be nested anywhere inside
      // the row.
      TextView title = ViewBindings.findChildViewById(rootView, R.id.title);
      if (title == null) {
        id = R.id.title;
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new ListItemAttachmentEditBinding((LinearLayout) rootView, btnRemove, title);
    }
    // The numeric id is turned into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
