/*
 * Binds the spinner_item_drop_view_form layout, a LinearLayout root with one TextView,
 * spinnerHeadTextView. inflate builds the tree and calls bind. bind looks up that single child by
 * ID and either builds the holder or throws a NullPointerException carrying the child's resource
 * name.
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

public final class SpinnerItemDropViewFormBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView spinnerHeadTextView;

  private SpinnerItemDropViewFormBinding(@NonNull LinearLayout rootView,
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
  public static SpinnerItemDropViewFormBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpinnerItemDropViewFormBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters. attachToParent true adds the root below and so
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.spinner_item_drop_view_form, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpinnerItemDropViewFormBinding bind(@NonNull View rootView) {
    // Resolves the required child; if it is missing, it is reported by its ID.
    int id;
    missingId: {
      id = R.id.spinnerHeadTextView;
      TextView spinnerHeadTextView = ViewBindings.findChildViewById(rootView, id);
      if (spinnerHeadTextView == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; any other view type throws
      // ClassCastException even though the lookup has passed.
      return new SpinnerItemDropViewFormBinding((LinearLayout) rootView, spinnerHeadTextView);
    }
    // With a single lookup, id can only be R.id.spinnerHeadTextView here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
