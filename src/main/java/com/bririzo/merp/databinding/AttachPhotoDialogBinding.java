/*
 * Holds typed references to the views of the attach_photo_dialog layout: three buttons, a title
 * row, a loading view, a constraint layout and a recycler view, all under a RelativeLayout root.
 * Callers either inflate the layout, which hands the new view to bind, or call bind on a view they
 * already have. bind looks up each child by id in a fixed order and builds the object only when
 * all seven are found; otherwise it throws. The fields are final, so a binding stays tied to the
 * views it was built from.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.LoadingView;

public final class AttachPhotoDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnAdd;

  @NonNull
  public final Button btnGallery;

  @NonNull
  public final Button btnUpload;

  @NonNull
  public final LinearLayout linearTitle;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final ConstraintLayout mainConstrain;

  @NonNull
  public final RecyclerView recyclerView;

  private AttachPhotoDialogBinding(@NonNull RelativeLayout rootView, @NonNull Button btnAdd,
      @NonNull Button btnGallery, @NonNull Button btnUpload, @NonNull LinearLayout linearTitle,
      @NonNull LoadingView loadingView, @NonNull ConstraintLayout mainConstrain,
      @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnGallery = btnGallery;
    this.btnUpload = btnUpload;
    this.linearTitle = linearTitle;
    this.loadingView = loadingView;
    this.mainConstrain = mainConstrain;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AttachPhotoDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the root gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AttachPhotoDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so inflation can build layout params for it. Attaching is done
    // below by addView, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.attach_photo_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AttachPhotoDialogBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still set to that view's id, so the
    // error below names the first missing view.
    missingId: {
      id = R.id.btn_add;
      Button btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btn_gallery;
      Button btnGallery = ViewBindings.findChildViewById(rootView, id);
      if (btnGallery == null) {
        break missingId;
      }

      id = R.id.btn_upload;
      Button btnUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpload == null) {
        break missingId;
      }

      id = R.id.linear_title;
      LinearLayout linearTitle = ViewBindings.findChildViewById(rootView, id);
      if (linearTitle == null) {
        break missingId;
      }

      id = R.id.loading_view;
      LoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.main_constrain;
      ConstraintLayout mainConstrain = ViewBindings.findChildViewById(rootView, id);
      if (mainConstrain == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      return new AttachPhotoDialogBinding((RelativeLayout) rootView, btnAdd, btnGallery, btnUpload,
          linearTitle, loadingView, mainConstrain, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
