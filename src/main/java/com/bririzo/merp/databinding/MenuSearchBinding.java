/*
 * Wraps the menu_search layout, a RelativeLayout root with two ImageViews, a TextView and an
 * AutoCompleteTextView, each exposed as a final field. The inflate overloads create the tree and
 * pass its root to bind. bind resolves the four children in a fixed order before constructing the
 * holder, so an instance never holds a missing child.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class MenuSearchBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView hintSearchIcon;

  @NonNull
  public final ImageView qsBtnClear;

  @NonNull
  public final TextView qsHint;

  @NonNull
  public final AutoCompleteTextView searchInput;

  private MenuSearchBinding(@NonNull RelativeLayout rootView, @NonNull ImageView hintSearchIcon,
      @NonNull ImageView qsBtnClear, @NonNull TextView qsHint,
      @NonNull AutoCompleteTextView searchInput) {
    this.rootView = rootView;
    this.hintSearchIcon = hintSearchIcon;
    this.qsBtnClear = qsBtnClear;
    this.qsHint = qsHint;
    this.searchInput = searchInput;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.menu_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuSearchBinding bind(@NonNull View rootView) {
    // Resolves each required child in turn; the first missing one is reported by its ID.
    int id;
    // The labeled block is left only by return or by break. A break skips the constructor call and
    // reaches the error path with id still set to the lookup that failed.
    missingId: {
      id = R.id.hintSearchIcon;
      ImageView hintSearchIcon = ViewBindings.findChildViewById(rootView, id);
      if (hintSearchIcon == null) {
        break missingId;
      }

      id = R.id.qs_btn_clear;
      ImageView qsBtnClear = ViewBindings.findChildViewById(rootView, id);
      if (qsBtnClear == null) {
        break missingId;
      }

      id = R.id.qs_hint;
      TextView qsHint = ViewBindings.findChildViewById(rootView, id);
      if (qsHint == null) {
        break missingId;
      }

      id = R.id.search_input;
      AutoCompleteTextView searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      // The root is cast only after all four lookups succeed, so a root that is not a
      // RelativeLayout surfaces as ClassCastException, not as a missing-ID error.
      return new MenuSearchBinding((RelativeLayout) rootView, hintSearchIcon, qsBtnClear, qsHint,
          searchInput);
    }
    // For example, if hintSearchIcon and qs_btn_clear resolve but qs_hint does not, id is
    // R.id.qs_hint here and search_input is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
