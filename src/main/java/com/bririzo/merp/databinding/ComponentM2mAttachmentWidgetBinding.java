/*
 * Gives typed, non-null access to the LinearLayout root of the component_m2m_attachment_widget
 * layout and to two of its children: a TextView btn_collapse and a LinearLayout to_many_content.
 * The inflate overloads build the tree and hand it to bind. bind checks both ids in order and
 * throws on the first one missing, so a returned binding never holds a null field.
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

public final class ComponentM2mAttachmentWidgetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnCollapse;

  @NonNull
  public final LinearLayout toManyContent;

  private ComponentM2mAttachmentWidgetBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnCollapse, @NonNull LinearLayout toManyContent) {
    this.rootView = rootView;
    this.btnCollapse = btnCollapse;
    this.toManyContent = toManyContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentM2mAttachmentWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentM2mAttachmentWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only. The addView below attaches on request and needs a
    // non-null parent when it does.
    View root = inflater.inflate(R.layout.component_m2m_attachment_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentM2mAttachmentWidgetBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.btn_collapse;
      TextView btnCollapse = ViewBindings.findChildViewById(rootView, id);
      if (btnCollapse == null) {
        break missingId;
      }

      // This check runs only after btn_collapse has been found. If both views are absent, the
      // error names btn_collapse.
      id = R.id.to_many_content;
      LinearLayout toManyContent = ViewBindings.findChildViewById(rootView, id);
      if (toManyContent == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the tree is not a LinearLayout.
      return new ComponentM2mAttachmentWidgetBinding((LinearLayout) rootView, btnCollapse,
          toManyContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
