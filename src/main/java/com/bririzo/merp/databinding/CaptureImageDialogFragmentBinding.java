/*
 * Binds the three controls of the image-source dialog layout (camera, gallery and cancel) to typed
 * fields under a LinearLayout root. Both inflate overloads end in bind, which looks up each
 * required view by id and throws if any is absent, so a constructed binding always has every field
 * set.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class CaptureImageDialogFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView imagePickerCameraButton;

  @NonNull
  public final Button imagePickerCancelButton;

  @NonNull
  public final TextView imagePickerGalleryButton;

  private CaptureImageDialogFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView imagePickerCameraButton, @NonNull Button imagePickerCancelButton,
      @NonNull TextView imagePickerGalleryButton) {
    this.rootView = rootView;
    this.imagePickerCameraButton = imagePickerCameraButton;
    this.imagePickerCancelButton = imagePickerCancelButton;
    this.imagePickerGalleryButton = imagePickerGalleryButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CaptureImageDialogFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CaptureImageDialogFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so the parent only supplies layout parameters;
    // attaching is done by hand below and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.capture_image_dialog_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CaptureImageDialogFragmentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labeled block lets every failed lookup jump to one shared error path; id keeps the last
    // id tried, so the exception names the view that was missing.
    missingId: {
      id = R.id.imagePickerCameraButton;
      TextView imagePickerCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (imagePickerCameraButton == null) {
        break missingId;
      }

      id = R.id.imagePickerCancelButton;
      Button imagePickerCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (imagePickerCancelButton == null) {
        break missingId;
      }

      id = R.id.imagePickerGalleryButton;
      TextView imagePickerGalleryButton = ViewBindings.findChildViewById(rootView, id);
      if (imagePickerGalleryButton == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout, or a ClassCastException is
      // thrown here.
      return new CaptureImageDialogFragmentBinding((LinearLayout) rootView, imagePickerCameraButton,
          imagePickerCancelButton, imagePickerGalleryButton);
    }
    // Reached only by a break, turning the failed id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
