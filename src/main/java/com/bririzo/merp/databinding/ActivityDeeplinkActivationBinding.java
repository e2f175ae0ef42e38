/*
 * View binding for the deeplink activation layout. Both inflate overloads inflate the layout and
 * hand the root to bind. bind looks up the button, the code text view and the toolbar by id, and
 * returns a binding that holds them with the root. If any of the three is absent, bind throws
 * instead.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class ActivityDeeplinkActivationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnActivateLicense;

  @NonNull
  public final TextView codeView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityDeeplinkActivationBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnActivateLicense, @NonNull TextView codeView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnActivateLicense = btnActivateLicense;
    this.codeView = codeView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeeplinkActivationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeeplinkActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and added by hand afterwards, so parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_deeplink_activation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeeplinkActivationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup first stores its id in id, so a break out of this block leaves id naming the
    // child that was not found.
    missingId: {
      id = R.id.btn_activate_license;
      Button btnActivateLicense = ViewBindings.findChildViewById(rootView, id);
      if (btnActivateLicense == null) {
        break missingId;
      }

      id = R.id.code_view;
      TextView codeView = ViewBindings.findChildViewById(rootView, id);
      if (codeView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout, or this cast throws ClassCastException.
      return new ActivityDeeplinkActivationBinding((LinearLayout) rootView, btnActivateLicense,
          codeView, toolbar);
    }
    // getResourceName turns the numeric id into its resource name, so the message names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
