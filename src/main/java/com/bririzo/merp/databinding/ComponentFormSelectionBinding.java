/*
 * Binds the component_form_selection layout, rooted at a ViewSelectionField, to a LinearLayout,
 * label and value TextViews, a TagLayout and a RadioGroup. Each inflate overload funnels into
 * bind, which resolves the five ids in a set order. It casts the root only after all five are
 * found and otherwise throws a NullPointerException naming the first missing id.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.TagLayout;
import com.bririzo.merp.ui.util.components.ViewSelectionField;

public final class ComponentFormSelectionBinding implements ViewBinding {
  @NonNull
  private final ViewSelectionField rootView;

  @NonNull
  public final LinearLayout defaultView;

  @NonNull
  public final TextView label;

  /**
   * Found under the status_bar_content id; the lookup result is used as a TagLayout without a
   * further check.
   */
  @NonNull
  public final TagLayout statusBarContent;

  @NonNull
  public final RadioGroup statusBarWidget;

  @NonNull
  public final TextView value;

  private ComponentFormSelectionBinding(@NonNull ViewSelectionField rootView,
      @NonNull LinearLayout defaultView, @NonNull TextView label,
      @NonNull TagLayout statusBarContent, @NonNull RadioGroup statusBarWidget,
      @NonNull TextView value) {
    this.rootView = rootView;
    this.defaultView = defaultView;
    this.label = label;
    this.statusBarContent = statusBarContent;
    this.statusBarWidget = statusBarWidget;
    this.value = value;
  }

  @Override
  @NonNull
  public ViewSelectionField getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so bind receives the layout root. The attachToParent flag is applied
    // afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.component_form_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormSelectionBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first missing view.
    int id;
    // Each lookup sets id first, so a break leaves it naming the view that was not found. For
    // example, a layout missing label but holding the rest stops there, and status_bar_content,
    // status_bar_widget and value are never searched.
    missingId: {
      id = R.id.default_view;
      LinearLayout defaultView = ViewBindings.findChildViewById(rootView, id);
      if (defaultView == null) {
        break missingId;
      }

      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.status_bar_content;
      TagLayout statusBarContent = ViewBindings.findChildViewById(rootView, id);
      if (statusBarContent == null) {
        break missingId;
      }

      id = R.id.status_bar_widget;
      RadioGroup statusBarWidget = ViewBindings.findChildViewById(rootView, id);
      if (statusBarWidget == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      // Reached only with all five children non-null. A root that is not a ViewSelectionField
      // throws ClassCastException here.
      return new ComponentFormSelectionBinding((ViewSelectionField) rootView, defaultView, label,
          statusBarContent, statusBarWidget, value);
    }
    // Converts the failing id to its resource name so the message names the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
