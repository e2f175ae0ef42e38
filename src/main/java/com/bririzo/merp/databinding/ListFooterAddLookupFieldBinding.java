/*
 * Holds the inflated list_footer_add_lookup_field row and its one ImageButton, btnFCmsAddField. A
 * caller gets a ready binding from inflate, or from bind on a view it already has, and reads the
 * button from the public field instead of calling findViewById again.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class ListFooterAddLookupFieldBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnFCmsAddField;

  private ListFooterAddLookupFieldBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnFCmsAddField) {
    this.rootView = rootView;
    this.btnFCmsAddField = btnFCmsAddField;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListFooterAddLookupFieldBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListFooterAddLookupFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters here; attaching waits for the check
    // below so that the return value is this row and not the parent.
    View root = inflater.inflate(R.layout.list_footer_add_lookup_field, parent, false);
    // Callers asking to attach must pass a non-null parent, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListFooterAddLookupFieldBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id for the error message.
    int id;
    missingId: {
      // The search covers the root's descendants by id, so the button may sit at any depth under
      // the LinearLayout.
      ImageButton btnFCmsAddField = ViewBindings.findChildViewById(rootView, R.id.btn_f_cms_add_field);
      if (btnFCmsAddField == null) {
        id = R.id.btn_f_cms_add_field;
        break missingId;
      }

      // The root is cast to LinearLayout; a layout with a different root type fails here.
      return new ListFooterAddLookupFieldBinding((LinearLayout) rootView, btnFCmsAddField);
    }
    // The message carries the full resource name of the missing id, which is more readable in a
    // crash log than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
