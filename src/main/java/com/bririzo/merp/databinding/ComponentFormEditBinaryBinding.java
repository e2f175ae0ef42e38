/*
 * Binds the editable binary-field layout, rooted in an EditBinaryField, and exposes its download
 * TextView, change-picture Button and ImageView. Either inflate overload creates the view and
 * hands it to bind. bind looks up the three children in turn and throws NullPointerException with
 * the name of the first one missing, so a returned binding never has a null field.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.widgets.binary.view.EditBinaryField;

public final class ComponentFormEditBinaryBinding implements ViewBinding {
  @NonNull
  private final EditBinaryField rootView;

  @NonNull
  public final TextView binaryDownload;

  @NonNull
  public final Button btnChangePicture;

  @NonNull
  public final ImageView imageView;

  private ComponentFormEditBinaryBinding(@NonNull EditBinaryField rootView,
      @NonNull TextView binaryDownload, @NonNull Button btnChangePicture,
      @NonNull ImageView imageView) {
    this.rootView = rootView;
    this.binaryDownload = binaryDownload;
    this.btnChangePicture = btnChangePicture;
    this.imageView = imageView;
  }

  @Override
  @NonNull
  public EditBinaryField getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormEditBinaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormEditBinaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets the parent for layout parameters but does not attach. addView does that
    // below and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.component_form_edit_binary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormEditBinaryBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the id being looked up, so after a break it identifies the missing view. The
    // order checked is binary_download, btn_change_picture, then image_view.
    missingId: {
      id = R.id.binary_download;
      TextView binaryDownload = ViewBindings.findChildViewById(rootView, id);
      if (binaryDownload == null) {
        break missingId;
      }

      id = R.id.btn_change_picture;
      Button btnChangePicture = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePicture == null) {
        break missingId;
      }

      id = R.id.image_view;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // The root must be an EditBinaryField or this cast throws ClassCastException.
      return new ComponentFormEditBinaryBinding((EditBinaryField) rootView, binaryDownload,
          btnChangePicture, imageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
