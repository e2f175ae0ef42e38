/*
 * Holds the company name, database name, logo and URL views of the list_item_saas_instance layout,
 * together with its RelativeLayout root. Both inflate overloads create the layout and pass the
 * root to bind. bind looks up each view by id in a fixed order and throws on the first one absent.
 * The one-argument inflate inflates without a parent, so the root gets no layout parameters from
 * one.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class ListItemSaasInstanceBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Saas company name
   */
  @NonNull
  public final TextView companyName;

  /**
   * Saas instance database name
   */
  @NonNull
  public final TextView dbName;

  /**
   * Saas instance logo
   */
  @NonNull
  public final ImageView saasLogo;

  /**
   * Saas instance URL
   */
  @NonNull
  public final TextView saasUrl;

  private ListItemSaasInstanceBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView companyName, @NonNull TextView dbName, @NonNull ImageView saasLogo,
      @NonNull TextView saasUrl) {
    this.rootView = rootView;
    this.companyName = companyName;
    this.dbName = dbName;
    this.saasLogo = saasLogo;
    this.saasUrl = saasUrl;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemSaasInstanceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemSaasInstanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends only its layout parameters, and the view is attached separately below. That
    // addView call requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.list_item_saas_instance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSaasInstanceBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so that a missing view can be named in the error.
    int id;
    // With saas_logo missing, company_name and db_name are found first and id then holds
    // R.id.saas_logo. The exception message ends with id/saas_logo, and saas_url is never looked
    // up.
    missingId: {
      TextView companyName = ViewBindings.findChildViewById(rootView, id = R.id.company_name);
      if (companyName == null) {
        break missingId;
      }

      TextView dbName = ViewBindings.findChildViewById(rootView, id = R.id.db_name);
      if (dbName == null) {
        break missingId;
      }

      // saas_logo must resolve to an ImageView, while the other three lookups expect TextViews.
      ImageView saasLogo = ViewBindings.findChildViewById(rootView, id = R.id.saas_logo);
      if (saasLogo == null) {
        break missingId;
      }

      TextView saasUrl = ViewBindings.findChildViewById(rootView, id = R.id.saas_url);
      if (saasUrl == null) {
        break missingId;
      }

      return new ListItemSaasInstanceBinding((RelativeLayout) rootView, companyName, dbName,
          saasLogo, saasUrl);
    }
    // Converts the saved id back to its resource name, so the exception tells which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
