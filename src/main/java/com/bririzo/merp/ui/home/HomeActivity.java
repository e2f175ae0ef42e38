/*
 * Home screen for a logged-in user. It builds the options menu and sends each item to a handler:
 * switching user, settings, feedback, about, logout, a home client action, or the user's
 * preferences. On creation it asks the menu service for installed modules; if "openerp_enterprise"
 * is among them it sets mOdooHomeAvailable and invalidates the menu, so onPrepareOptionsMenu shows
 * the extra home item. The back key is first offered to a BackListenerFragment found under a fixed
 * tag. Opening preferences is a chain of asynchronous calls that share mDialog, and each path that
 * ends the chain hides it.
 */
package com.bririzo.merp.ui.home;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.client.ClientAction;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.ErpStringListResponse;
import com.bririzo.merp.remote.dto.response.ErpStringResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpAction;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.remote.dto.response.model.ErpVersionInfo;
import com.bririzo.merp.remote.v6.ErpV6DataService;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.about.AboutActivity;
import com.bririzo.merp.ui.about.fragments.FeedbackDialogFragment;
import com.bririzo.merp.ui.action.ClientActionActivity;
import com.bririzo.merp.ui.action.EditModelActivity;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.ui.settings.SettingsActivityFullMerp;
import com.bririzo.merp.ui.settings.SettingsActivityMerp;
import com.bririzo.merp.ui.util.BackListenerFragment;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.ui.util.tree.TreeViewBuilder;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.Config;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.NotificationUtil;
import com.bririzo.merp.util.ValueHelper;

import java.util.HashMap;
import java.util.List;

public class HomeActivity extends ErpBaseUserActivity {
	public static final String TAG = "Mobile_ERP";

    /**
     * Progress dialog for the preferences chain. It is created in openPreferences() and hidden by
     * whichever callback ends the chain, whether by success or failure.
     */
    private ProgressDialog mDialog;
    /**
     * Starts false, so the extra home item stays hidden until loadModules reports the module. It
     * is not saved across recreation; onCreate asks again.
     */
    private boolean mOdooHomeAvailable = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

        setMainTheme(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

        AnalyticsUtil.validateSignature(this);

        // Reset to 0 only on a fresh start, so a recreated activity keeps whatever value was
        // stored before.
        if(savedInstanceState == null) {
            ErpPreference.setLastOpenedMenu(0, this);
        }

        ErpService.getInstance().getMenuService().loadModules(new JsonResponseHandler<ErpStringListResponse>() {
            @Override
            public void onSuccess(ErpStringListResponse response) {
                if(response.getResult().contains("openerp_enterprise")) {
                    mOdooHomeAvailable = true;
                    // Invalidating makes the framework prepare the menu again, and
                    // onPrepareOptionsMenu then reads the updated flag.
                    supportInvalidateOptionsMenu();
                }
            }
        });
	}

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        // Looked up by tag in the platform fragment manager, not the support one. A fragment under
        // that tag that is not a BackListenerFragment is ignored.
        Fragment fragment = fragmentManager.findFragmentByTag("com.bririzo.merp.ui.util.BackListenerFragment#TAG_BACK_LISTENER");

        if(fragment != null && fragment instanceof BackListenerFragment) {
            // A true return means the fragment consumed the back press, so the default back
            // handling is skipped.
            if(((BackListenerFragment) fragment).onBackPressed()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so that building the menu again does not hold the items twice.
        menu.clear();

        // The full preferences menu is used only when Config.HOME_ACTIVITY is this class;
        // otherwise the short variant is inflated.
        if(Config.HOME_ACTIVITY.equals(HomeActivity.class)) {
            getMenuInflater().inflate(R.menu.preferences_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.preferences_menu_short, menu);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        ErpVersionInfo versionInfo = ErpService.getInstance().getVersionInfoSilent();
        // On a 6.x server the preferences item is hidden below; the extra home item follows
        // mOdooHomeAvailable whatever the version.
        boolean isVersion6 = versionInfo.getApiVersion() == ErpVersionInfo.ErpApiVersion.API_V_6_X;

        for(int i=0; i<menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            switch (item.getItemId()) {
                case R.id.action_preferences:
                    if(isVersion6) {
                        item.setVisible(false);
                    }
                default:
                    break;
            }

            if(item.getItemId() == R.id.action_odoo_home) {
                item.setVisible(mOdooHomeAvailable);
            }

            if(item.getItemId() == R.id.action_odoo_home) {
                item.setVisible(mOdooHomeAvailable);
            }
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_switch_user:
                onSwitchUser();
                break;
            case R.id.action_preferences:
                openPreferences();
                break;
            case R.id.action_logout:
                onLogout();
                break;
            case R.id.action_feedback:
                onFeedback();
                break;
            case R.id.action_about:
                onAbout();
                break;
            case R.id.action_settings:
                onSettings();
                break;
            case R.id.action_odoo_home:
                openOdooHome();
                break;
        }
        return false;
    }

    private void openOdooHome() {
        // Builds the home client action and opens it in ClientActionActivity, passing null as the
        // extra argument.
        ClientAction clientAction = ClientAction.createOdooOnlineHomeAction(this);
        startActivity(ClientActionActivity.createIntent(this, clientAction, null));
    }

    private void onSettings() {
        // Sends the close-menu broadcast before starting a settings screen, as the user, feedback,
        // about and logout handlers also do.
        BroadcastUtil.sendCloseMenuBroadcast(this);
        if(Config.HOME_ACTIVITY.equals(HomeActivity.class)) {
            startActivity(new Intent(this, SettingsActivityFullMerp.class));
        } else {
            startActivity(new Intent(this, SettingsActivityMerp.class));
        }
    }

    private void onPurchases() {
        BroadcastUtil.sendCloseMenuBroadcast(this);
        Config.License.policyManager.showBillingScreen(this);
    }

    private void onSwitchUser() {
        BroadcastUtil.sendCloseMenuBroadcast(this);
        startActivity(new Intent(this, SwitchUserActivity.class));
    }

    /**
     * Opens the current user's preferences editor. Steps: run the preference action, pick a view,
     * load its dataset definition, build a form, load the user's record, then start
     * EditModelActivity. mDialog, shown by openPreferences(), is hidden just before the
     * editor starts or when a step fails.
     */
    private void openPreferences(ErpId actionId) {
        LoadHelper.runPreferenceAction(this, actionId, false, new LoadHelper.LoadListener() {

            @Override
            public void onSuccess(Object result) {
                // Unchecked cast of the listener result. Any result other than an ErpAction ends
                // the chain quietly, with the dialog hidden.
                ErpGenericResponse<Object> actionResponse = (ErpGenericResponse<Object>) result;
                if(!(actionResponse.result instanceof ErpAction)) {
                    DialogUtil.hideDialog(mDialog);
                    return;
                }

                final ErpAction erpAction = (ErpAction) actionResponse.result;
                final String model = erpAction.getResourceModel();

                ErpIdPair erpViewIdPair = null;
                List<ErpIdPair> erpViews = erpAction.getViews();
                if(!ValueHelper.isEmpty(erpViews)) {
                    // Take the first list, tree or form view
                    for (ErpIdPair erpIdPair : erpViews) {
                        final ViewType type = ViewType.getType(erpIdPair.getValue());
                        switch (type) {
                            case LIST:
                            case TREE:
                            case FORM:
                                erpViewIdPair = erpIdPair;
                                break;
                        }

                        // The break inside the switch only leaves the switch, so this check is
                        // what stops the loop at the first match.
                        if(erpViewIdPair != null) {
                            break;
                        }
                    }
                }

                // Having no views at all, or none of a usable type, ends the chain with a toast
                // instead of opening the editor.
                if(erpViewIdPair == null) {
                    DialogUtil.hideDialog(mDialog);
                    Toast.makeText(HomeActivity.this, R.string.toast_incorrect_preferences_setup, Toast.LENGTH_LONG).show();
                    return;
                }

                final ViewType viewType = ViewType.getType(erpViewIdPair.getValue());

                // The dataset definition for the chosen view id and type arrives asynchronously,
                // so the rest of the chain runs inside this listener.
                CacheDataHelper.getInstance().loadDatasetDefinition(HomeActivity.this, model,
                        erpViewIdPair.getKey(), erpViewIdPair.getValue(), null,
                        new CacheDataHelper.DatasetLoadListener() {

                            @Override
                            public void datasetLoaded(ErpDataset erpDataset, HashMap<String, ErpField> fieldDefinitions) {
                                final FormViewBuilder formBuilder;

                                // FORM templates are built directly. Tree and list templates are
                                // first parsed as a tree and then turned into a form builder, so
                                // the editor always receives a FormViewBuilder.
                                if (viewType != ViewType.TREE && viewType != ViewType.LIST) {
                                    formBuilder = FormViewBuilder.builderFromTemplate(erpDataset);
                                } else {
                                    TreeViewBuilder treeViewBuilder = TreeViewBuilder.builderFromTemplate(erpDataset);
                                    formBuilder = FormViewBuilder.builderFromTreeBuilder(treeViewBuilder);
                                }

                                // The record to edit is the session user's own id, used with
                                // whatever model the action names.
                                final ErpId userId = ErpId.erpIdWithData(ErpService.getInstance().getSession().getUserId());

                                ErpDataService dataService = ErpService.getInstance().getDataService();
                                // Requests only the fields the form builder defines, for that
                                // single id.
                                dataService.loadFormData(model, userId, formBuilder.getFieldDefinitions().keySet(), new JsonResponseHandler<FormDataResponse>() {
                                    @Override
                                    public void onSuccess(FormDataResponse response) {
                                        // The first returned row becomes the record to edit, and
                                        // the id is added to it explicitly next to the loaded
                                        // fields.
                                        ErpRecord updateRecord = new ErpRecord(response.getResult().get(0));
                                        updateRecord.put("id", userId.getData());

                                        DialogUtil.hideDialog(mDialog);

                                        // A new, empty ErpRecord fills the second record argument.
                                        // EXTRA_IS_NEW_WINDOW is added on top of what newInstance
                                        // builds, and the result returns here under
                                        // REQUEST_CODE_EDIT.
                                        Intent preferenceIntent = EditModelActivity.newInstance(HomeActivity.this,
                                                userId, model, updateRecord, new ErpRecord(), formBuilder,
                                                null, false);
                                        preferenceIntent.putExtra("EXTRA_IS_NEW_WINDOW", true);
                                        startActivityForResult(preferenceIntent, EditModelActivity.REQUEST_CODE_EDIT);
                                    }

                                    @Override
                                    public void publishProgress(float progress) {
                                    }

                                    @Override
                                    public void onFailure(Throwable error, String content) {
                                        // Each failure path hides the dialog first and then defers
                                        // to the handler's default failure handling.
                                        DialogUtil.hideDialog(mDialog);
                                        super.onFailure(error, content);
                                    }

                                    @Override
                                    public void onFail(ErpBaseResponse response) {
                                        DialogUtil.hideDialog(mDialog);
                                        super.onFail(response);
                                    }
                                });
                            }
                        });
            }

            @Override
            public void onFail() {
                // Runs when the preference action itself fails. It shows the same toast as the
                // case where no usable view is found.
                DialogUtil.hideDialog(mDialog);
                Toast.makeText(HomeActivity.this, R.string.toast_incorrect_preferences_setup, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void openPreferences() {
        // The dialog is shown here, before the action id is known, and stays up across every later
        // step until one of them hides it.
        mDialog = DialogUtil.showProgress(R.string.progress_loading_preferences, this);

        ErpDataService erpDataService = ErpService.getInstance().getDataService();
        // Only the V6 data service can look up the preference action id. Its string result is
        // parsed as an integer, so "42" becomes an ErpId holding 42.
        if(erpDataService instanceof ErpV6DataService) {
            ((ErpV6DataService) erpDataService).loadPreferenceActionId(true, new JsonResponseHandler<ErpStringResponse>() {
                @Override
                public void onSuccess(ErpStringResponse response) {
                    openPreferences(ErpId.erpIdWithData(Integer.parseInt(response.getResult())));
                }

                @Override
                public void publishProgress(float progress) {
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    DialogUtil.hideDialog(mDialog);
                    super.onFailure(error, content);
                }

                @Override
                public void onFail(ErpBaseResponse response) {
                    DialogUtil.hideDialog(mDialog);
                    super.onFail(response);
                }
            });
        } else {
            // Other data services use a fixed action reference string instead of a numeric id.
            openPreferences(ErpId.erpIdWithData("base.action_res_users_my"));
        }
    }

    private void onFeedback() {
        // A ClassCastException while showing the feedback dialog is logged and the dialog is
        // skipped, so the activity keeps running.
        try {
            BroadcastUtil.sendCloseMenuBroadcast(this);
            DialogFragment feedbackFragment = new FeedbackDialogFragment();
            feedbackFragment.show(getSupportFragmentManager(), "com.bririzo.merp.ui.about.fragments.FeedbackDialogFragment");

        } catch (ClassCastException e) {
            Log.e("mERP", "Invalid context class.", e);
        }
    }

    private void onAbout() {
        BroadcastUtil.sendCloseMenuBroadcast(this);
        startActivity(new Intent(this, AboutActivity.class));
    }

    private void onLogout() {
        BroadcastUtil.sendCloseMenuBroadcast(this);

        // The logout event is logged before the request is sent.
        AnalyticsUtil.shared().logEvent("BEHAVIOR", "Logout", "Home/Logout");

        final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_logout, this);
        // The dialog is captured in a local final rather than mDialog, so logout does not
        // interfere with the preferences chain.
        ErpService.getInstance().getAuthService().logout(new JsonResponseHandler<ErpBaseResponse>() {
            // All cleanup lives in onFinish and onSuccess is empty, so nothing here reads the
            // response.
            @Override public void onFinish() {
                DialogUtil.hideDialog(dialog);
                LoadHelper.cleanSessionAndLogout(HomeActivity.this);

                hideDemoNotification();
            }

            @Override public void onSuccess(ErpBaseResponse response) { }
        });
    }

    private void hideDemoNotification() {
        NotificationUtil.cancelNotification(this, 1);
        NotificationUtil.cancelNotification(this, 5);
    }
}
