/*
 * Binds the component_form_label layout, rooted at a ComponentFormLabel, to its single label_text
 * TextView. Either inflate overload or a direct bind call yields the holder, but only after that
 * one child is found.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.ComponentFormLabel;

public final class ComponentFormLabelBinding implements ViewBinding {
  @NonNull
  private final ComponentFormLabel rootView;

  /**
   * The only child view this holder exposes; it is found below the root, not as the root itself.
   */
  @NonNull
  public final TextView labelText;

  private ComponentFormLabelBinding(@NonNull ComponentFormLabel rootView,
      @NonNull TextView labelText) {
    this.rootView = rootView;
    this.labelText = labelText;
  }

  @Override
  @NonNull
  public ComponentFormLabel getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormLabelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormLabelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached so the returned view is the layout root even when a parent is
    // given.
    View root = inflater.inflate(R.layout.component_form_label, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormLabelBinding bind(@NonNull View rootView) {
    // Breaks out with id set to the first missing view.
    int id;
    // Holds a single lookup, so the only way out through break is a missing label_text.
    missingId: {
      id = R.id.label_text;
      TextView labelText = ViewBindings.findChildViewById(rootView, id);
      if (labelText == null) {
        break missingId;
      }

      return new ComponentFormLabelBinding((ComponentFormLabel) rootView, labelText);
    }
    // id can only be label_text at this point; its resource name goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
