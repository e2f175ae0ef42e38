/*
 * Binds the simple_text_field_vertical_button layout, whose ConstraintLayout root holds a Barrier,
 * three TextViews and a LinearLayout. inflate creates the tree and hands its root to bind. bind
 * resolves the five children in field order and builds the holder only when every lookup succeeds.
 * The holder keeps final references, so callers reach each of these views without searching the
 * tree.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class SimpleTextFieldVerticalButtonBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Barrier barrier;

  @NonNull
  public final TextView infoButton;

  @NonNull
  public final TextView label;

  @NonNull
  public final LinearLayout labelContainer;

  @NonNull
  public final TextView value;

  private SimpleTextFieldVerticalButtonBinding(@NonNull ConstraintLayout rootView,
      @NonNull Barrier barrier, @NonNull TextView infoButton, @NonNull TextView label,
      @NonNull LinearLayout labelContainer, @NonNull TextView value) {
    this.rootView = rootView;
    this.barrier = barrier;
    this.infoButton = infoButton;
    this.label = label;
    this.labelContainer = labelContainer;
    this.value = value;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SimpleTextFieldVerticalButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SimpleTextFieldVerticalButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters. With attachToParent true the root is added
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.simple_text_field_vertical_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SimpleTextFieldVerticalButtonBinding bind(@NonNull View rootView) {
    // Resolves each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The Barrier is a ConstraintLayout helper view, yet it is looked up and required like the
      // others; a layout without it fails here first.
      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.info_button;
      TextView infoButton = ViewBindings.findChildViewById(rootView, id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.label_container;
      LinearLayout labelContainer = ViewBindings.findChildViewById(rootView, id);
      if (labelContainer == null) {
        break missingId;
      }

      // value is the last check, so it is reported only when the four children before it were all
      // found.
      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      return new SimpleTextFieldVerticalButtonBinding((ConstraintLayout) rootView, barrier,
          infoButton, label, labelContainer, value);
    }
    // id holds the failed lookup. For example, a missing info_button gives R.id.info_button here,
    // whose resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
