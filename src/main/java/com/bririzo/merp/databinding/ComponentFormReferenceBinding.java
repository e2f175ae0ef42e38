/*
 * Binds the component_form_reference layout, rooted at a ViewReferenceField, to a LinearLayout
 * container and two TextViews, label and value. Both inflate overloads end in bind, which resolves
 * the three ids in order and stops at the first one not found. Only when all are present is the
 * root cast and the holder built.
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
import com.bririzo.merp.ui.util.components.ViewReferenceField;

public final class ComponentFormReferenceBinding implements ViewBinding {
  @NonNull
  private final ViewReferenceField rootView;

  /**
   * Typed as LinearLayout, so the lookup result is used as that class without a further check.
   */
  @NonNull
  public final LinearLayout defaultView;

  @NonNull
  public final TextView label;

  @NonNull
  public final TextView value;

  private ComponentFormReferenceBinding(@NonNull ViewReferenceField rootView,
      @NonNull LinearLayout defaultView, @NonNull TextView label, @NonNull TextView value) {
    this.rootView = rootView;
    this.defaultView = defaultView;
    this.label = label;
    this.value = value;
  }

  @Override
  @NonNull
  public ViewReferenceField getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormReferenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormReferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching here keeps the return value the layout root; the attachToParent flag is
    // honoured in the next step, which needs a non-null parent.
    View root = inflater.inflate(R.layout.component_form_reference, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormReferenceBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first missing view.
    int id;
    // Runs default_view, label, value in that order. A null at any step breaks out with id left at
    // that step's id, and the later views are not looked up.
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

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      // The cast to ViewReferenceField follows the three lookups, so a root of the wrong class
      // throws ClassCastException only after the children check out.
      return new ComponentFormReferenceBinding((ViewReferenceField) rootView, defaultView, label,
          value);
    }
    // For example, a layout with default_view and label but no value reports the value id's
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
