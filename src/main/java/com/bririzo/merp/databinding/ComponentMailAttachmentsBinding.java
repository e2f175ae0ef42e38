/*
 * Wraps the component_mail_attachments layout, whose root is a LinearLayout, and exposes the child
 * LinearLayout with id attachments as a typed, non-null field. The inflate overloads build the
 * tree and pass it to bind. bind looks up that single child and throws if it is absent.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class ComponentMailAttachmentsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout attachments;

  private ComponentMailAttachmentsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout attachments) {
    this.rootView = rootView;
    this.attachments = attachments;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentMailAttachmentsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the layout_ attributes on the root view are not resolved, because there is
    // no container to build layout params for.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentMailAttachmentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params. The actual attaching is done by addView below, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.component_mail_attachments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentMailAttachmentsBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.attachments;
      LinearLayout attachments = ViewBindings.findChildViewById(rootView, id);
      if (attachments == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the tree is not a LinearLayout.
      return new ComponentMailAttachmentsBinding((LinearLayout) rootView, attachments);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
