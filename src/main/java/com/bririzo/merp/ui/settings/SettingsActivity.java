/*
 * Builds the app's settings screen as a header-based PreferenceActivity whose content is wrapped
 * in a layout with its own toolbar. The header list comes from XML and is filtered twice: once
 * when headers are built and again when the framework hands over its adapter. Five nested
 * fragments render the analytics, notification, password, license and update pages; the license
 * and update fragments call back into private activity methods by casting getActivity(). The
 * update path runs from a version check to a dialog, then a download task, then the system
 * installer, and a failed download reopens the same dialog.
 */
package com.bririzo.merp.ui.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bririzo.merp.R;
import com.bririzo.merp.enterprise.IPolicyManager;
import com.bririzo.merp.enterprise.MerpAppPreference;
import com.bririzo.merp.enterprise.PolicyManager;
import com.bririzo.merp.enterprise.edd.EddLicensingManager;
import com.bririzo.merp.enterprise.edd.VentorAppService;
import com.bririzo.merp.enterprise.edd.response.CheckVersion;
import com.bririzo.merp.enterprise.task.DownloadApkTask;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.warehouse.adapters.CustomHeaderAdapter;
import com.bririzo.merp.ui.warehouse.analytics.Events;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.Config;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.FileSizeFormatter;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.ValueHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Set only in setContentView from the inflated wrapper layout, so it is null before that runs;
     * setTitle checks for this.
     */
    public Toolbar mActionBar;

    /**
     * Starts as the framework's target list in onBuildHeaders and is then replaced by a filtered
     * copy in setListAdapter.
     */
    private List<Header> mHeaders;
    public static final String TAG = "Settings";

    /**
     * Whitelist of fragment class names that headers or intents may open. Any other name returns
     * false, so PreferenceActivity will not load it, and a new settings fragment must be added
     * here before its header can work.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        if (AnalyticsSettingsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (UpdateSettingsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (LicenseManagerFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (NotificationSettingsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        if (SecureSettingsFragment.class.getName().equals(fragmentName)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The toolbar lookup below depends on super.onCreate having already gone through the
        // overridden setContentView, which installs the toolbar layout; without it findViewById
        // returns null.
        super.onCreate(savedInstanceState);

        ((Toolbar) findViewById(R.id.toolbar)).setNavigationOnClickListener(view -> onBackPressed());
    }

    /**
     * Loads headers from XML, then drops the scan module header. Iterator.remove is used because
     * removing through the list during iteration would throw ConcurrentModificationException.
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.settings_headers, target);
        mHeaders = target;
        Iterator<Header> it = mHeaders.iterator();
        while (it.hasNext()) {
            Header header = it.next();
            //remove scan module input
            if (header.id == R.id.header_scan_module) {
                it.remove();
            }
        }

        // A transparent selector stops the header rows from showing a highlight when tapped.
        if (getListView() != null) {
            getListView().setSelector(android.R.color.transparent);
        }
    }


    /**
     * Receives the framework's header adapter and rebuilds mHeaders from its items. It fills in
     * the customer code summary and keeps the print node header only when that feature is enabled.
     * For example, five headers including print node with printNodeEnabled false give four headers
     * to CustomHeaderAdapter. When adapter is null, mHeaders keeps its value from onBuildHeaders;
     * if that is also empty, the original adapter is passed through unchanged.
     */
    @Override
    public void setListAdapter(ListAdapter adapter) {
        String s = ErpPreference.getCustomBehavior(this);

        if (adapter != null) {
            mHeaders = new ArrayList<>();
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                Header header = (Header) adapter.getItem(i);
                // The summary shows the saved custom behavior string and falls back to the default
                // prompt text when none is stored.
                if (header.id == R.id.header_enter_code) {
                    if (!ValueHelper.isEmpty(s)) {
                        header.summary = s;
                    } else {
                        header.summary = getString(R.string.enter_customer_code_summary);
                    }
                }
                if (header.id == R.id.header_print_node) {
                    if (ErpPreference.printNodeEnabled(this)) {
                        mHeaders.add(header);
                    }
                } else {
                    mHeaders.add(header);
                }
            }
        }

        if (!ValueHelper.isEmpty(mHeaders)) {
            super.setListAdapter(new CustomHeaderAdapter(this,
                    mHeaders, R.layout.preference_header_item, true));

        } else {
            super.setListAdapter(adapter);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The layout is inflated twice. After the super call, the same layout is inflated again
        // inside content_wrapper, and the window content is replaced by the toolbar wrapper. Later
        // findViewById calls therefore resolve to the copy under the toolbar. The throwaway
        // LinearLayout supplies layout params only, because attachToRoot is false.
        ViewGroup customContent = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_settings,
                new LinearLayout(this), false);
        mActionBar = customContent.findViewById(R.id.toolbar);
        ViewGroup parent = customContent.findViewById(R.id.content_wrapper);
        LayoutInflater.from(this).inflate(layoutResID, parent, true);
        getWindow().setContentView(customContent);
    }

    @Override
    public Resources.Theme getTheme() {
        // Runs on every theme request; in contrast mode the dark style is layered on with
        // force=true, so its attributes override the base theme's.
        Resources.Theme theme = super.getTheme();
        if (ErpPreference.isContrastMode(this)) {
            theme.applyStyle(R.style.BririzoMaterialThemeDark, true);
        }
        return theme;
    }

    /**
     * Mirrors the title onto the custom toolbar. Each fragment calls this in its onCreate, and
     * onBackPressed calls it to restore the main title.
     */
    public void setTitle(int res) {
        super.setTitle(res);
        if (mActionBar != null) {
            mActionBar.setTitle(res);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shared base for the settings fragments; it adds no behavior of its own.
     */
    public static class MyPreferenceFragment extends PreferenceFragment {
    }

    public static class AnalyticsSettingsFragment extends MyPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            getActivity().setTitle(R.string.settings_header_analytics_title);
            addPreferencesFromResource(R.xml.settings_analytics);

            // The preference key must match the key declared in settings_analytics, or
            // findPreference returns null and the next line fails.
            CheckBoxPreference useFirebase = (CheckBoxPreference)
                    findPreference("com.bririzo.merp.util.AnalyticsUtil#USE_FIREBASE_KEY");

            // Switches Crashlytics collection to match the checkbox and logs the change; returning
            // true lets the preference store the new value.
            useFirebase.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((Boolean) newValue) {
                    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
                    Events.eventMainSetting("data_collection_on");
                } else {
                    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
                    Events.eventMainSetting("data_collection_off");
                }
                return true;
            });
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Each fragment repeats this step to hide the dividers of its preference list when the
            // list view exists.
            ListView secureSettingsList = view.findViewById(android.R.id.list);
            if (secureSettingsList != null) {
                secureSettingsList.setDivider(null);
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }
    }

    public static class NotificationSettingsFragment extends MyPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_notif);
            getActivity().setTitle(R.string.notification);

            // Topic name used both to subscribe and to unsubscribe, so the two calls always target
            // the same topic.
            String NEWS_TOPIC = "news";

            SwitchPreference on_off = (SwitchPreference)
                    findPreference("ENABLE_NOTIFIC");

            // Turning the switch on subscribes this device to the topic, and turning it off
            // unsubscribes it. The switch value itself is saved because the listener returns true.
            on_off.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((Boolean) newValue) {
                    FirebaseMessaging.getInstance().subscribeToTopic(NEWS_TOPIC);
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(NEWS_TOPIC);
                }
                return true;
            });
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            ListView secureSettingsList = view.findViewById(android.R.id.list);
            if (secureSettingsList != null) {
                secureSettingsList.setDivider(null);
            }
        }
    }

    public static class SecureSettingsFragment extends MyPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_secure);
            getActivity().setTitle(R.string.password_management_setting_title);

            SwitchPreference mandatoryEnteringPassword = (SwitchPreference) findPreference("MANDATORY_ENTERING_PASSWORD");

            // Only logs the toggle; the stored switch value is what other code reads for the
            // mandatory password setting.
            mandatoryEnteringPassword.setOnPreferenceChangeListener((preference, newValue) -> {
                if ((Boolean) newValue) {
                    Events.eventMainSetting("password_enable_on");
                } else {
                    Events.eventMainSetting("password_enable_off");
                }
                return true; //* Return true to update preference state.
            });
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            ListView secureSettingsList = view.findViewById(android.R.id.list);
            if (secureSettingsList != null) {
                secureSettingsList.setDivider(null);
            }
        }
    }

    /**
     * Sends the close-menu broadcast before opening the billing screen. Reached only from the
     * license fragment's purchase preference.
     */
    private void onPurchases() {
        BroadcastUtil.sendCloseMenuBroadcast(SettingsActivity.this);
        Config.License.policyManager.showBillingScreen(this);
    }

    public static class LicenseManagerFragment extends MyPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getActivity().setTitle(R.string.license_manager);

            // Stays false unless the created manager is an EddLicensingManager that reports an
            // active subscription. Any other manager leaves the purchase button visible and hides
            // the deactivate one.
            boolean billingEnabled = false;
            IPolicyManager policyManager = Config.License.policyManager.createManager();
            if (policyManager instanceof EddLicensingManager) {
                policyManager.init(getActivity());
                billingEnabled = policyManager.isSubscriptionActivated();
            }

            addPreferencesFromResource(R.xml.settings_license);
            Preference deactivate = findPreference("DEACTIVATE_BUTTON");
            Preference purchase = findPreference("ACTIVATE_BUTTON");

            // Exactly one of the two buttons stays on screen. Listeners are still attached to both
            // below, but the removed one can never be clicked.
            if (billingEnabled) {
                getPreferenceScreen().removePreference(purchase);
            } else {
                getPreferenceScreen().removePreference(deactivate);
            }

            deactivate.setOnPreferenceClickListener(preference -> {
                ((SettingsActivity) getActivity()).buildDeactivateDialog();
                return true;
            });

            purchase.setOnPreferenceClickListener(preference -> {
                ((SettingsActivity) getActivity()).onPurchases();
                return true;
            });
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            ListView secureSettingsList = view.findViewById(android.R.id.list);
            if (secureSettingsList != null) {
                secureSettingsList.setDivider(null);
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Asks for confirmation before deactivating; the negative action is empty, so declining only
     * closes the dialog.
     */
    private void buildDeactivateDialog() {
        DialogUtil.confirmDialog(this)
                .setMessage(R.string.deactivation_dialog_title)
                .setOkAction(R.string.toggle_yes, this::onDeactivate)
                .setNegativeAction(R.string.toggle_no, () -> {
                })
                .show();
    }

    private void onDeactivate() {
        // A new manager is created and initialized on every call, so no policy manager state is
        // kept between deactivation attempts.
        IPolicyManager policyManager = Config.License.policyManager.createManager();
        policyManager.init(this);
        policyManager.deactivateSubscription(new PolicyManager.PolicyOperationListener() {
            @Override
            public void success() {
                Toast.makeText(SettingsActivity.this, "License deactivated", Toast.LENGTH_SHORT).show();
                MerpAppPreference.resetSubscription(SettingsActivity.this);
                LoadHelper.cleanSessionAndLogout(SettingsActivity.this);
            }

            @Override
            public void fail(String message) {
                // On failure the manager's message is shown and all local state is left as it was.
                Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Restores the main settings title, because each fragment replaced it with its own when it
        // opened.
        setTitle(R.string.action_settings);
        super.onBackPressed();
    }

    /**
     * Shows the current version and a manual update check that is usable only while automatic
     * update checking is off.
     */
    public static class UpdateSettingsFragment extends MyPreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.settings_update);
            getActivity().setTitle(R.string.settings_update_app);

            Preference button = this.findPreference("CHECK_UPDATE_BUTTON");
            button.setOnPreferenceClickListener(preference -> {
                Events.eventMainSetting("check_update");
                ((SettingsActivity) getActivity()).checkForUpdatesEdd();
                return true;
            });

            // The summary inserts the versionName string resource into the current version text.
            button.setSummary(getString(R.string.settings_summary_current_version, getString(R.string.versionName)));

            SwitchPreference autoUpdateSwitch = (SwitchPreference) findPreference("UPDATE_APP");
            // The initial enabled state follows the saved switch value, and the listener below
            // keeps the two in sync as the switch changes.
            button.setEnabled(!autoUpdateSwitch.isChecked());

            autoUpdateSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
                if (!(Boolean) newValue) {
                    Events.eventMainSetting("auto_checking_update_off");
                    button.setEnabled(true);
                } else {
                    Events.eventMainSetting("auto_checking_update_on");
                    button.setEnabled(false);
                }
                return true;
            });
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            ListView secureSettingsList = view.findViewById(android.R.id.list);
            if (secureSettingsList != null) {
                secureSettingsList.setDivider(null);
            }
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Requires the configured manager to be an EddLicensingManager, since the cast below is not
     * guarded. An available version leads to onSuccess, and finish(true) reports that no update
     * was found.
     */
    private void checkForUpdatesEdd() {
        IPolicyManager policyManager = Config.License.policyManager.createManager();
        policyManager.init(this);
        ((EddLicensingManager) policyManager).getVersion(new VentorAppService.UpdateListener() {
            @Override
            public void onSuccess(CheckVersion result) {
                showUpdateDialogEdd(result);
            }

            @Override
            public void finish(boolean updateCheckRequired) {
                if (updateCheckRequired) {
                    Toast.makeText(SettingsActivity.this, getString(R.string.no_updates_found), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds the update dialog from the result's URL. Confirming starts the download and passes a
     * retry callback that rebuilds this same dialog, so a failed download leads back to the
     * prompt. Errors while building or showing the dialog are only logged.
     */
    private void showUpdateDialogEdd(CheckVersion result) {
        String title = getString(R.string.update_available);
        Html.fromHtml(result.getSections());
        try {
            DialogUtil.updateDialog(this, result.getUrl())
                    .setTitle(title)
                    .setOkAction(R.string.ok_make_update, () -> startDownloadApkTask(result.getDownloadLink(), () -> showUpdateDialogEdd(result)))
                    .setNegativeAction(() -> {
                    })
                    .show();
        } catch (Exception e) {
            Log.e("mERP", "Failed to display dialog.", e);
        }
    }

    /**
     * Shows a progress dialog and runs the download task on the given link; onRetry is run only
     * when no file path comes back.
     */
    private void startDownloadApkTask(String downloadLink, final Runnable onRetry) {
        final ProgressDialog dialog = DialogUtil.showProgress(R.string.begin_update, this);
        new DownloadApkTask(SettingsActivity.this) {
            @Override
            protected void onProgressUpdate(Integer... values) {
                // Updates with two values are treated as bytes downloaded so far and total bytes.
                // Updates with a single value are ignored, so the dialog keeps its last message.
                if (values.length > 1) {
                    //bytes to be human readable format
                    String downloaded = FileSizeFormatter.formatFileSize(values[0]);
                    String total = FileSizeFormatter.formatFileSize(values[1]);
                    DialogUtil.setMessage(dialog,
                            getString(R.string.update_progress_download_apk, downloaded, total));
                }
            }

            @Override
            protected void onPostExecute(String filePath) {
                // The progress dialog is hidden first so it does not stay on screen over the
                // installer or the error toast.
                DialogUtil.hideDialog(dialog);
                if (filePath != null) {
                    File file = new File(filePath);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri contentUri = FileProvider.getUriForFile(SettingsActivity.this,getApplicationContext().getPackageName() + ".provider",file);
                        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        intent.setData(contentUri);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = Uri.fromFile(file);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        startActivity(intent);
                    }
                    // Closes settings once the installer has been launched.
                    finish();
                } else {
                    // Shows the task's own error when it set one, and a generic failure message
                    // otherwise; then reopens the update dialog through onRetry.
                    if (getError() != null) {
                        Toast.makeText(SettingsActivity.this, getError(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SettingsActivity.this, R.string.toast_download_update_failed, Toast.LENGTH_LONG).show();
                    }
                    onRetry.run();
                }
            }
        }.execute(downloadLink);
    }

}
