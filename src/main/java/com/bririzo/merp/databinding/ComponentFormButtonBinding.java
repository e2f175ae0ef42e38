/*
 * Binds the form button layout, whose root is a FormButtonComponent, and gives access to its title
 * TextView. inflate builds the view and then defers to bind, which throws if the title is absent
 * instead of returning a partly filled binding.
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
import com.bririzo.merp.ui.util.components.FormButtonComponent;

public final class ComponentFormButtonBinding implements ViewBinding {
  @NonNull
  private final FormButtonComponent rootView;

  @NonNull
  public final TextView buttonTitle;

  private ComponentFormButtonBinding(@NonNull FormButtonComponent rootView,
      @NonNull TextView buttonTitle) {
    this.rootView = rootView;
    this.buttonTitle = buttonTitle;
  }

  @Override
  @NonNull
  public FormButtonComponent getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the attach step is explicit; with attachToParent true the
    // parent must not be null.
    View root = inflater.inflate(R.layout.component_form_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormButtonBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.button_title;
      TextView buttonTitle = ViewBindings.findChildViewById(rootView, id);
      if (buttonTitle == null) {
        break missingId;
      }

      // Casting requires the root view to be a FormButtonComponent, otherwise ClassCastException
      // is thrown.
      return new ComponentFormButtonBinding((FormButtonComponent) rootView, buttonTitle);
    }
    // Only button_title can reach here, since it is the single lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
