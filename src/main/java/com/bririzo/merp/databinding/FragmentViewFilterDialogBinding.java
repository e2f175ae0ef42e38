/*
 * Binds fragment_view_filter_dialog, giving typed access to its fdList under a RelativeLayout
 * root. inflate builds the tree and defers to bind, which looks up fd_list alone. It either wraps
 * that list with the root or throws NullPointerException naming the id, so fdList of a returned
 * binding is never null.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class FragmentViewFilterDialogBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ListView fdList;

  private FragmentViewFilterDialogBinding(@NonNull RelativeLayout rootView,
      @NonNull ListView fdList) {
    this.rootView = rootView;
    this.fdList = fdList;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentViewFilterDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentViewFilterDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Kept unattached so bind receives the layout root; parent contributes only layout params.
    View root = inflater.inflate(R.layout.fragment_view_filter_dialog, parent, false);
    if (attachToParent) {
      // Runs only on request, and only with a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentViewFilterDialogBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // With one lookup, fd_list is the only id the throw can report.
      id = R.id.fd_list;
      ListView fdList = ViewBindings.findChildViewById(rootView, id);
      if (fdList == null) {
        break missingId;
      }

      // A root other than RelativeLayout throws ClassCastException.
      return new FragmentViewFilterDialogBinding((RelativeLayout) rootView, fdList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
