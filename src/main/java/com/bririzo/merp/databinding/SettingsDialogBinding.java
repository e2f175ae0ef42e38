/*
 * Gives typed access to the settings_dialog layout, a ScrollView whose tree holds eight Buttons.
 * The view tree comes either from inflate, which builds it from the layout, or from the caller. In
 * both cases bind looks up every button by ID before the private constructor runs. Each button is
 * a public final field set once, and getRoot returns the ScrollView so the whole tree can be shown
 * or attached as one view.
 */
package com.bririzo.merp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bririzo.merp.R;

public final class SettingsDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button actionAbout;

  @NonNull
  public final Button actionFeedback;

  @NonNull
  public final Button actionLogout;

  @NonNull
  public final Button actionOdooHome;

  @NonNull
  public final Button actionPreferences;

  @NonNull
  public final Button actionSettings;

  @NonNull
  public final Button actionSwitchUser;

  @NonNull
  public final Button btnCancel;

  private SettingsDialogBinding(@NonNull ScrollView rootView, @NonNull Button actionAbout,
      @NonNull Button actionFeedback, @NonNull Button actionLogout, @NonNull Button actionOdooHome,
      @NonNull Button actionPreferences, @NonNull Button actionSettings,
      @NonNull Button actionSwitchUser, @NonNull Button btnCancel) {
    this.rootView = rootView;
    this.actionAbout = actionAbout;
    this.actionFeedback = actionFeedback;
    this.actionLogout = actionLogout;
    this.actionOdooHome = actionOdooHome;
    this.actionPreferences = actionPreferences;
    this.actionSettings = actionSettings;
    this.actionSwitchUser = actionSwitchUser;
    this.btnCancel = btnCancel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no container layout parameters on the root and no attachment; the caller
    // decides where the ScrollView goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so the root is added at most once, by the
    // explicit addView below.
    View root = inflater.inflate(R.layout.settings_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsDialogBinding bind(@NonNull View rootView) {
    // Resolves each required child in turn; the first missing one is reported by its ID.
    int id;
    // Buttons are checked in field declaration order, and that order fixes which ID is reported.
    // If action_about and btn_cancel are both absent, the message names only action_about.
    missingId: {
      id = R.id.action_about;
      Button actionAbout = ViewBindings.findChildViewById(rootView, id);
      if (actionAbout == null) {
        break missingId;
      }

      id = R.id.action_feedback;
      Button actionFeedback = ViewBindings.findChildViewById(rootView, id);
      if (actionFeedback == null) {
        break missingId;
      }

      id = R.id.action_logout;
      Button actionLogout = ViewBindings.findChildViewById(rootView, id);
      if (actionLogout == null) {
        break missingId;
      }

      id = R.id.action_odoo_home;
      Button actionOdooHome = ViewBindings.findChildViewById(rootView, id);
      if (actionOdooHome == null) {
        break missingId;
      }

      id = R.id.action_preferences;
      Button actionPreferences = ViewBindings.findChildViewById(rootView, id);
      if (actionPreferences == null) {
        break missingId;
      }

      id = R.id.action_settings;
      Button actionSettings = ViewBindings.findChildViewById(rootView, id);
      if (actionSettings == null) {
        break missingId;
      }

      id = R.id.action_switch_user;
      Button actionSwitchUser = ViewBindings.findChildViewById(rootView, id);
      if (actionSwitchUser == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      // All eight references are non-null by this point, but the cast still requires the root
      // itself to be a ScrollView.
      return new SettingsDialogBinding((ScrollView) rootView, actionAbout, actionFeedback,
          actionLogout, actionOdooHome, actionPreferences, actionSettings, actionSwitchUser,
          btnCancel);
    }
    // getResourceName returns the full package:type/entry name, so the message identifies the ID
    // rather than printing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
