/*
 * Wraps the list_dd_edit_spinner_item layout so callers reach its one dropdown TextView without
 * looking it up each time. Either inflate overload builds the view tree and passes it to bind,
 * which finds the child by id and returns a holder for both views, or throws naming the id it
 * could not find.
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

public final class ListDdEditSpinnerItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dropdownTextView;

  private ListDdEditSpinnerItemBinding(@NonNull LinearLayout rootView,
      @NonNull TextView dropdownTextView) {
    this.rootView = rootView;
    this.dropdownTextView = dropdownTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListDdEditSpinnerItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListDdEditSpinnerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the new root rather than the parent, so bind
    // always gets this layout's own tree.
    View root = inflater.inflate(R.layout.list_dd_edit_spinner_item, parent, false);
    // A true attachToParent needs a non-null parent; the one-argument overload passes null with
    // false, so it never reaches this line.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListDdEditSpinnerItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error message.
    int id;
    missingId: {
      TextView dropdownTextView = ViewBindings.findChildViewById(rootView, R.id.dropdownTextView);
      if (dropdownTextView == null) {
        id = R.id.dropdownTextView;
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with a ClassCastException.
      return new ListDdEditSpinnerItemBinding((LinearLayout) rootView, dropdownTextView);
    }
    // getResourceName turns the numeric id into its full resource name, so the error names the
    // view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
