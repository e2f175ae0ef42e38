/*
 * Binds the widget_m2m_tags layout, rooted at an M2MTagsWidget, to a label, a loading indicator
 * and a container for tag views. inflate creates the tree and hands it to bind, which finds each
 * child by ID and throws if one is missing.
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
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.util.components.m2m.M2MTagsWidget;

public final class WidgetM2mTagsBinding implements ViewBinding {
  @NonNull
  private final M2MTagsWidget rootView;

  @NonNull
  public final TextView label;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final LinearLayout tagsContent;

  private WidgetM2mTagsBinding(@NonNull M2MTagsWidget rootView, @NonNull TextView label,
      @NonNull LoadingView loadingView, @NonNull LinearLayout tagsContent) {
    this.rootView = rootView;
    this.label = label;
    this.loadingView = loadingView;
    this.tagsContent = tagsContent;
  }

  @Override
  @NonNull
  public M2MTagsWidget getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetM2mTagsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetM2mTagsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout parameters here. The root is added afterwards when
    // attachToParent is true, so a null parent is acceptable only with attachToParent false.
    View root = inflater.inflate(R.layout.widget_m2m_tags, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetM2mTagsBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so after a break it identifies the first missing child
    // among label, loading_view and tags_content.
    missingId: {
      id = R.id.label;
      TextView label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.loading_view;
      LoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.tags_content;
      LinearLayout tagsContent = ViewBindings.findChildViewById(rootView, id);
      if (tagsContent == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded; the cast requires the inflated root to be
      // an M2MTagsWidget.
      return new WidgetM2mTagsBinding((M2MTagsWidget) rootView, label, loadingView, tagsContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
