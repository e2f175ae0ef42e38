/*
 * Binds the simple_text_field_horizontal_arrow layout, a LinearLayout root holding an arrow
 * ImageView and two TextViews, label and value. inflate creates the tree and passes it to bind.
 * bind resolves image_arrow, label and value in that order and builds the holder only when all
 * three exist. Otherwise it throws a NullPointerException that names the first missing ID.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class SimpleTextFieldHorizontalArrowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imageArrow;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView value;

  private SimpleTextFieldHorizontalArrowBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView imageArrow, @NonNull TextView label, @NonNull TextView value) {
    this.rootView = rootView;
    this.imageArrow = imageArrow;
    this.label = label;
    this.value = value;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SimpleTextFieldHorizontalArrowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SimpleTextFieldHorizontalArrowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters. Attachment happens in the next step, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.simple_text_field_horizontal_arrow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SimpleTextFieldHorizontalArrowBinding bind(@NonNull View rootView) {
    // Resolves each required child in turn; the first missing one is reported by its ID.
    int id;
    // A break from any lookup skips the constructor and leaves id at the failed lookup's value for
    // the error below.
    missingId: {
      id = R.id.image_arrow;
      ImageView imageArrow = ViewBindings.findChildViewById(rootView, id);
      if (imageArrow == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      return new SimpleTextFieldHorizontalArrowBinding((LinearLayout) rootView, imageArrow, label,
          value);
    }
    // For example, with image_arrow present and label missing, id is R.id.label here and value is
    // not looked up at all.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
