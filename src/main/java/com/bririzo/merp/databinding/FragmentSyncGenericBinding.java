/*
 * Binds fragment_sync_generic, exposing a sync button, a list and a progress label under a
 * RelativeLayout root. inflate inflates and optionally attaches, then calls bind, which finds
 * btnSync, list and progressLabel in that order. The first miss throws NullPointerException with
 * that id's name, so a constructed binding never holds a null view.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class FragmentSyncGenericBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button btnSync;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextView progressLabel;

  private FragmentSyncGenericBinding(@NonNull RelativeLayout rootView, @NonNull Button btnSync,
      @NonNull ListView list, @NonNull TextView progressLabel) {
    this.rootView = rootView;
    this.btnSync = btnSync;
    this.list = list;
    this.progressLabel = progressLabel;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSyncGenericBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSyncGenericBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the layout root instead of parent, which the cast
    // in bind depends on.
    View root = inflater.inflate(R.layout.fragment_sync_generic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSyncGenericBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each break leaves the block with id on the failed lookup; for example, button and list found
    // but no progress label gives R.id.progress_label.
    missingId: {
      id = R.id.btn_sync;
      Button btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.progress_label;
      TextView progressLabel = ViewBindings.findChildViewById(rootView, id);
      if (progressLabel == null) {
        break missingId;
      }

      // Casting to RelativeLayout throws ClassCastException for any other root type.
      return new FragmentSyncGenericBinding((RelativeLayout) rootView, btnSync, list, progressLabel);
    }
    // Resources.getResourceName renders that id as package:type/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
