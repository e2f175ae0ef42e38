/*
 * Binds the menu_list_header layout into one object with a final field for each view: a
 * LinearLayout root holding a header TextView and a nested LinearLayout. inflate creates the tree
 * and calls bind. bind finds both children by ID, casts the root, and throws a
 * NullPointerException naming the first ID it could not resolve.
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

public final class MenuListHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView headerTextView;

  @NonNull
  public final LinearLayout subMenuListHolder;

  private MenuListHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView headerTextView,
      @NonNull LinearLayout subMenuListHolder) {
    this.rootView = rootView;
    this.headerTextView = headerTextView;
    this.subMenuListHolder = subMenuListHolder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuListHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root gets no container layout parameters and stays detached until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuListHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.menu_list_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuListHeaderBinding bind(@NonNull View rootView) {
    // Resolves each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.headerTextView;
      TextView headerTextView = ViewBindings.findChildViewById(rootView, id);
      if (headerTextView == null) {
        break missingId;
      }

      id = R.id.subMenuListHolder;
      LinearLayout subMenuListHolder = ViewBindings.findChildViewById(rootView, id);
      if (subMenuListHolder == null) {
        break missingId;
      }

      return new MenuListHeaderBinding((LinearLayout) rootView, headerTextView,
          subMenuListHolder);
    }
    // Here id still holds the failed lookup: if headerTextView resolves but subMenuListHolder does
    // not, id is R.id.subMenuListHolder and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
