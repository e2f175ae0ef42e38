/*
 * Binds fragment_sync_add_contact, exposing a button and two text fields under a LinearLayout
 * root. inflate creates the tree and hands it to bind, which looks up btnNote, modelName and
 * modelTitle in that order. It stops at the first missing one with a NullPointerException naming
 * it, so all three fields of a returned binding are non-null.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class FragmentSyncAddContactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnNote;

  @NonNull
  public final EditText modelName;

  @NonNull
  public final EditText modelTitle;

  private FragmentSyncAddContactBinding(@NonNull LinearLayout rootView, @NonNull Button btnNote,
      @NonNull EditText modelName, @NonNull EditText modelTitle) {
    this.rootView = rootView;
    this.btnNote = btnNote;
    this.modelName = modelName;
    this.modelTitle = modelTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSyncAddContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSyncAddContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the layout's own root, not parent, comes back for bind.
    View root = inflater.inflate(R.layout.fragment_sync_add_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSyncAddContactBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Order matters for the error: if btn_note exists but both text fields are absent, only
      // model_name is reported because the block exits there.
      id = R.id.btn_note;
      Button btnNote = ViewBindings.findChildViewById(rootView, id);
      if (btnNote == null) {
        break missingId;
      }

      id = R.id.model_name;
      EditText modelName = ViewBindings.findChildViewById(rootView, id);
      if (modelName == null) {
        break missingId;
      }

      id = R.id.model_title;
      EditText modelTitle = ViewBindings.findChildViewById(rootView, id);
      if (modelTitle == null) {
        break missingId;
      }

      // The LinearLayout cast throws ClassCastException for a root of another type.
      return new FragmentSyncAddContactBinding((LinearLayout) rootView, btnNote, modelName,
          modelTitle);
    }
    // id still holds the failed lookup, converted here to its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
