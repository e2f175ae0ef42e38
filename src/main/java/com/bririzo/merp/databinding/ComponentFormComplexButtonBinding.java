/*
 * Binds the complex button layout: a FormButtonComponent root with a title TextView and a
 * ThroughTouchLayout that holds the button's elements. Each inflate overload ends in bind, which
 * resolves both children and throws if either is absent rather than returning nulls.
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
import com.bririzo.merp.ui.util.components.ThroughTouchLayout;

public final class ComponentFormComplexButtonBinding implements ViewBinding {
  @NonNull
  private final FormButtonComponent rootView;

  @NonNull
  public final TextView buttonTitle;

  @NonNull
  public final ThroughTouchLayout elementsContainer;

  private ComponentFormComplexButtonBinding(@NonNull FormButtonComponent rootView,
      @NonNull TextView buttonTitle, @NonNull ThroughTouchLayout elementsContainer) {
    this.rootView = rootView;
    this.buttonTitle = buttonTitle;
    this.elementsContainer = elementsContainer;
  }

  @Override
  @NonNull
  public FormButtonComponent getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentFormComplexButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentFormComplexButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below; the parent is passed only for layout parameters, so
    // attachToParent true with a null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.component_form_complex_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentFormComplexButtonBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves id holding the lookup that failed. button_title is checked before
    // elements_container, so the error reports the first gap.
    missingId: {
      id = R.id.button_title;
      TextView buttonTitle = ViewBindings.findChildViewById(rootView, id);
      if (buttonTitle == null) {
        break missingId;
      }

      id = R.id.elements_container;
      ThroughTouchLayout elementsContainer = ViewBindings.findChildViewById(rootView, id);
      if (elementsContainer == null) {
        break missingId;
      }

      // ClassCastException results if the inflated root is not a FormButtonComponent.
      return new ComponentFormComplexButtonBinding((FormButtonComponent) rootView, buttonTitle,
          elementsContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
