/*
 * Wraps the widget_m2m_attachment layout, whose root is an M2MAttachmentWidget view, and exposes
 * it through getRoot with no child lookups.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.components.m2m.M2MAttachmentWidget;

public final class WidgetM2mAttachmentBinding implements ViewBinding {
  @NonNull
  private final M2MAttachmentWidget rootView;

  private WidgetM2mAttachmentBinding(@NonNull M2MAttachmentWidget rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public M2MAttachmentWidget getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetM2mAttachmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetM2mAttachmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating this layout constructs the M2MAttachmentWidget itself, with the parent supplying
    // layout parameters only; attachment, if asked for, happens below.
    View root = inflater.inflate(R.layout.widget_m2m_attachment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetM2mAttachmentBinding bind(@NonNull View rootView) {
    // This check enforces the @NonNull contract. Without it, casting null would succeed and leave
    // the holder with a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException here.
    return new WidgetM2mAttachmentBinding((M2MAttachmentWidget) rootView);
  }
}
