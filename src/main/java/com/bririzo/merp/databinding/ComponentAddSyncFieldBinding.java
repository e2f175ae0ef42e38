/*
 * Wraps the sync-field layout, whose root is a LinearLayout, and gives typed access to its three
 * spinners and the secondary_mime_type container. Callers either inflate the layout through one of
 * the two inflate overloads or pass an already inflated root to bind. Both paths end in bind,
 * which looks up every child view and fails fast if one is absent, so a returned binding holds
 * non-null views.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class ComponentAddSyncFieldBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout secondaryMimeType;

  @NonNull
  public final Spinner spinnerFieldMime;

  @NonNull
  public final Spinner spinnerFieldMime2;

  @NonNull
  public final Spinner spinnerFieldName;

  private ComponentAddSyncFieldBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout secondaryMimeType, @NonNull Spinner spinnerFieldMime,
      @NonNull Spinner spinnerFieldMime2, @NonNull Spinner spinnerFieldName) {
    this.rootView = rootView;
    this.secondaryMimeType = secondaryMimeType;
    this.spinnerFieldMime = spinnerFieldMime;
    this.spinnerFieldMime2 = spinnerFieldMime2;
    this.spinnerFieldName = spinnerFieldName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentAddSyncFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentAddSyncFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the root.
    // Attaching is done separately below, so with attachToParent true a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.component_add_sync_field, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentAddSyncFieldBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its resource id in id before searching, so a break out of this block
    // leaves id naming the first view not found. The order checked is secondary_mime_type,
    // spinner_field_mime, spinner_field_mime2, then spinner_field_name.
    missingId: {
      id = R.id.secondary_mime_type;
      LinearLayout secondaryMimeType = ViewBindings.findChildViewById(rootView, id);
      if (secondaryMimeType == null) {
        break missingId;
      }

      id = R.id.spinner_field_mime;
      Spinner spinnerFieldMime = ViewBindings.findChildViewById(rootView, id);
      if (spinnerFieldMime == null) {
        break missingId;
      }

      id = R.id.spinner_field_mime2;
      Spinner spinnerFieldMime2 = ViewBindings.findChildViewById(rootView, id);
      if (spinnerFieldMime2 == null) {
        break missingId;
      }

      id = R.id.spinner_field_name;
      Spinner spinnerFieldName = ViewBindings.findChildViewById(rootView, id);
      if (spinnerFieldName == null) {
        break missingId;
      }

      // The cast requires the layout root itself to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ComponentAddSyncFieldBinding((LinearLayout) rootView, secondaryMimeType,
          spinnerFieldMime, spinnerFieldMime2, spinnerFieldName);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
