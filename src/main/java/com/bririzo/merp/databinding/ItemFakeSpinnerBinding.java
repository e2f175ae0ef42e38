/*
 * Binds the single TextView of the spinner row layout under its LinearLayout root; inflate
 * delegates to bind, which throws a NullPointerException naming the id when the text view is
 * absent.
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

public final class ItemFakeSpinnerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textFakeItem;

  private ItemFakeSpinnerBinding(@NonNull LinearLayout rootView, @NonNull TextView textFakeItem) {
    this.rootView = rootView;
    this.textFakeItem = textFakeItem;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFakeSpinnerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFakeSpinnerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly; the parent, if given, only provides layout params, and a
    // true attachToParent requires a non-null parent for the addView call.
    View root = inflater.inflate(R.layout.item_fake_spinner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFakeSpinnerBinding bind(@NonNull View rootView) {
    TextView textFakeItem = ViewBindings.findChildViewById(rootView, R.id.textFakeItem);
    if (textFakeItem == null) {
      String missingId = rootView.getResources().getResourceName(R.id.textFakeItem);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a LinearLayout, matching the layout's top element, or the cast throws.
    return new ItemFakeSpinnerBinding((LinearLayout) rootView, textFakeItem);
  }
}
