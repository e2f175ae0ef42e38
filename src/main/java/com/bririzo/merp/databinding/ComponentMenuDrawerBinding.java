/*
 * Gives typed, non-null access to the LinearLayout root of the component_menu_drawer layout and to
 * five of its child views, among them a RoundedImageView from the app's home package. The inflate
 * overloads create the tree and pass it to bind. bind looks up each id in a fixed order and throws
 * on the first one that is missing, so a returned binding has every field set.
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
import com.bririzo.merp.ui.home.RoundedImageView;

public final class ComponentMenuDrawerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accountSettingsMail;

  @NonNull
  public final TextView accountSettingsName;

  @NonNull
  public final LinearLayout drawerSettings;

  @NonNull
  public final LinearLayout llSettings;

  @NonNull
  public final RoundedImageView profileLogo;

  private ComponentMenuDrawerBinding(@NonNull LinearLayout rootView,
      @NonNull TextView accountSettingsMail, @NonNull TextView accountSettingsName,
      @NonNull LinearLayout drawerSettings, @NonNull LinearLayout llSettings,
      @NonNull RoundedImageView profileLogo) {
    this.rootView = rootView;
    this.accountSettingsMail = accountSettingsMail;
    this.accountSettingsName = accountSettingsName;
    this.drawerSettings = drawerSettings;
    this.llSettings = llSettings;
    this.profileLogo = profileLogo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ComponentMenuDrawerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ComponentMenuDrawerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent gives the root suitable layout params without attaching it. The addView
    // below attaches only when asked to, and needs a non-null parent when it does.
    View root = inflater.inflate(R.layout.component_menu_drawer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ComponentMenuDrawerBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block with its id, which is then reported.
    int id;
    missingId: {
      id = R.id.accountSettingsMail;
      TextView accountSettingsMail = ViewBindings.findChildViewById(rootView, id);
      if (accountSettingsMail == null) {
        break missingId;
      }

      // The ids are checked in this order. If accountSettingsMail is present but both
      // accountSettingsName and drawer_settings are absent, id still holds accountSettingsName
      // when the block is left, and that name is the one reported.
      id = R.id.accountSettingsName;
      TextView accountSettingsName = ViewBindings.findChildViewById(rootView, id);
      if (accountSettingsName == null) {
        break missingId;
      }

      id = R.id.drawer_settings;
      LinearLayout drawerSettings = ViewBindings.findChildViewById(rootView, id);
      if (drawerSettings == null) {
        break missingId;
      }

      id = R.id.ll_settings;
      LinearLayout llSettings = ViewBindings.findChildViewById(rootView, id);
      if (llSettings == null) {
        break missingId;
      }

      id = R.id.profile_logo;
      // The lookup is generic, so the result is cast to RoundedImageView on assignment. A view
      // with this id of some other type throws ClassCastException here, not the missing-view
      // error.
      RoundedImageView profileLogo = ViewBindings.findChildViewById(rootView, id);
      if (profileLogo == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the tree is not a LinearLayout.
      return new ComponentMenuDrawerBinding((LinearLayout) rootView, accountSettingsMail,
          accountSettingsName, drawerSettings, llSettings, profileLogo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
