/*
 * Binds the binary-field layout, whose root must be a BinaryFieldView, and exposes its download
 * TextView and ImageView. Both inflate overloads funnel into bind, which resolves each child by id
 * and throws if any is missing, so every returned binding has both views set.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.widgets.binary.view.BinaryFieldView;

public final class ComponentFormBinaryBinding implements ViewBinding {
  @NonNull
  private final BinaryFieldView rootView;

  @NonNull
  public final TextView binaryDownload;

  @NonNull
  public final ImageView imageView;

  private ComponentFormBinaryBinding(@NonNull BinaryFieldView rootView,
      @NonNull TextView binaryDownload, @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.binaryDownload = binaryDownload;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public BinaryFieldView getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormBinaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormBinaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; addView attaches the root when requested,
    // so a null parent with attachToParent true throws NullPointerException.
    View root = inflater.inflate(R.layout.component_form_binary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormBinaryBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup so that, after a break, it still names the missing view;
    // binary_download is checked before image_view.
    missingId: {
      id = R.id.binary_download;
      TextView binaryDownload = ViewBindings.findChildViewById(rootView, id);
      if (binaryDownload == null) {
        break missingId;
      }

      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      return new ComponentFormBinaryBinding((BinaryFieldView) rootView, binaryDownload, imageView);
    }
    // Converts the failing id to its resource name so the exception states which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
