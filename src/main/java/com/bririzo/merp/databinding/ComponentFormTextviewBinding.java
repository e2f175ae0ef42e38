/*
 * Gives typed, non-null access to the ViewTextField root of the component_form_textview layout and
 * to five of its child views, each looked up by id. The inflate overloads create the tree and pass
 * it to bind. bind checks every child in a fixed order and throws on the first one that is
 * missing, so a binding it returns always has all of its fields set.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.widgets.text.view.ViewTextField;

public final class ComponentFormTextviewBinding implements ViewBinding {
  @NonNull
  private final ViewTextField rootView;

  @NonNull
  public final TextView label;

  @NonNull
  public final RelativeLayout progressLayout;

  @NonNull
  public final TextView value;

  @NonNull
  public final TextView valueProgress;

  @NonNull
  public final ProgressBar valueProgressBar;

  private ComponentFormTextviewBinding(@NonNull ViewTextField rootView, @NonNull TextView label,
      @NonNull RelativeLayout progressLayout, @NonNull TextView value,
      @NonNull TextView valueProgress, @NonNull ProgressBar valueProgressBar) {
    this.rootView = rootView;
    this.label = label;
    this.progressLayout = progressLayout;
    this.value = value;
    this.valueProgress = valueProgress;
    this.valueProgressBar = valueProgressBar;
  }

  @Override
  @NonNull
  public ViewTextField getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormTextviewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to resolve the root's layout_ attributes against,
    // so those attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormTextviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching lets the root take layout params from it. The
    // addView below then attaches only when asked to, and needs a non-null parent when it does.
    View root = inflater.inflate(R.layout.component_form_textview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormTextviewBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      // The checks run in this order. If both progress_layout and value are absent, id still holds
      // progress_layout when the block is left, and that is the name reported.
      id = R.id.progress_layout;
      RelativeLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      id = R.id.value_progress;
      TextView valueProgress = ViewBindings.findChildViewById(rootView, id);
      if (valueProgress == null) {
        break missingId;
      }

      id = R.id.value_progress_bar;
      ProgressBar valueProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (valueProgressBar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the tree is not a ViewTextField.
      return new ComponentFormTextviewBinding((ViewTextField) rootView, label, progressLayout,
          value, valueProgress, valueProgressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
