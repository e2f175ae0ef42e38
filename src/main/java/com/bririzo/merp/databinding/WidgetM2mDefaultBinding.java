/*
 * Holds typed references to the collapse toggle, loading indicator and content container of the
 * widget_m2m_default layout, whose root is an M2MDefaultWidget. Both inflate overloads build the
 * view tree and then pass its root to bind. bind looks up each child by ID once, so callers never
 * search the tree again.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.util.components.m2m.M2MDefaultWidget;

public final class WidgetM2mDefaultBinding implements ViewBinding {
  @NonNull
  private final M2MDefaultWidget rootView;

  @NonNull
  public final CheckedTextView btnCollapse;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final LinearLayout toManyContent;

  private WidgetM2mDefaultBinding(@NonNull M2MDefaultWidget rootView,
      @NonNull CheckedTextView btnCollapse, @NonNull LoadingView loadingView,
      @NonNull LinearLayout toManyContent) {
    this.rootView = rootView;
    this.btnCollapse = btnCollapse;
    this.loadingView = loadingView;
    this.toManyContent = toManyContent;
  }

  @Override
  @NonNull
  public M2MDefaultWidget getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetM2mDefaultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetM2mDefaultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout parameters.
    // Attaching is done by hand below, which means attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.widget_m2m_default, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetM2mDefaultBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the ID before its lookup. When a child is missing and the block is left
    // early, id still names exactly that view for the error message below.
    missingId: {
      id = R.id.btn_collapse;
      CheckedTextView btnCollapse = ViewBindings.findChildViewById(rootView, id);
      if (btnCollapse == null) {
        break missingId;
      }

      id = R.id.loading_view;
      LoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.to_many_content;
      LinearLayout toManyContent = ViewBindings.findChildViewById(rootView, id);
      if (toManyContent == null) {
        break missingId;
      }

      // The cast assumes the layout root is an M2MDefaultWidget; any other root fails here with
      // ClassCastException.
      return new WidgetM2mDefaultBinding((M2MDefaultWidget) rootView, btnCollapse, loadingView,
          toManyContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
