/*
 * Wraps the fragment_action_view layout, whose root is a RelativeLayout, and exposes the
 * FrameLayout with id id_action_content as a typed, non-null field. The inflate overloads build
 * the tree and pass it to bind. bind looks up that single child and throws if it is absent.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class FragmentActionViewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout idActionContent;

  private FragmentActionViewBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout idActionContent) {
    this.rootView = rootView;
    this.idActionContent = idActionContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentActionViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentActionViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching is done by addView below, which requires a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_action_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentActionViewBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.id_action_content;
      FrameLayout idActionContent = ViewBindings.findChildViewById(rootView, id);
      if (idActionContent == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the tree is not a RelativeLayout.
      return new FragmentActionViewBinding((RelativeLayout) rootView, idActionContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
