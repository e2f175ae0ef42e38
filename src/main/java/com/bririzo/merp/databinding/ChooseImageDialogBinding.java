/*
 * Gives typed access to the choose_image_dialog layout: a LinearLayout root and three text views
 * named CameraButton, GalleryButton and title. inflate creates the layout and passes it to bind,
 * which finds each view by id and returns a binding only when all of them are present.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class ChooseImageDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView CameraButton;

  @NonNull
  public final TextView GalleryButton;

  @NonNull
  public final TextView title;

  private ChooseImageDialogBinding(@NonNull LinearLayout rootView,
      @NonNull TextView CameraButton, @NonNull TextView GalleryButton, @NonNull TextView title) {
    this.rootView = rootView;
    this.CameraButton = CameraButton;
    this.GalleryButton = GalleryButton;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChooseImageDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChooseImageDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so that attaching, when asked for, is done by addView on the
    // given parent.
    View root = inflater.inflate(R.layout.choose_image_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChooseImageDialogBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order. The first one that returns null exits the block and leaves its
    // id in id for the error message.
    missingId: {
      id = R.id.CameraButton;
      TextView CameraButton = ViewBindings.findChildViewById(rootView, id);
      if (CameraButton == null) {
        break missingId;
      }

      id = R.id.GalleryButton;
      TextView GalleryButton = ViewBindings.findChildViewById(rootView, id);
      if (GalleryButton == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so binding a view of another type throws
      // ClassCastException.
      return new ChooseImageDialogBinding((LinearLayout) rootView, CameraButton, GalleryButton,
          title);
    }
    // getResourceName turns the numeric id into its resource name, so the NullPointerException
    // message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
