/*
 * Holds the LinearLayout root of the spinner_item_form layout and its single TextView,
 * spinnerHeadTextView. Either inflate overload creates the tree and passes its root to bind. bind
 * resolves the TextView by ID and builds the holder, or throws a NullPointerException naming that
 * ID when it is absent.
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

public final class SpinnerItemFormBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView spinnerHeadTextView;

  private SpinnerItemFormBinding(@NonNull LinearLayout rootView,
      @NonNull TextView spinnerHeadTextView) {
    this.rootView = rootView;
    this.spinnerHeadTextView = spinnerHeadTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpinnerItemFormBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no container layout parameters and stays detached until
    // the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpinnerItemFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.spinner_item_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpinnerItemFormBinding bind(@NonNull View rootView) {
    // Resolves the required child; if it is missing, it is reported by its ID.
    int id;
    missingId: {
      id = R.id.spinnerHeadTextView;
      TextView spinnerHeadTextView = ViewBindings.findChildViewById(rootView, id);
      if (spinnerHeadTextView == null) {
        break missingId;
      }

      // Reached only after the lookup succeeds, but the root must still be a LinearLayout or the
      // cast throws ClassCastException.
      return new SpinnerItemFormBinding((LinearLayout) rootView, spinnerHeadTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
