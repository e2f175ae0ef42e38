/*
 * Custom LinearLayout side menu that, once inflated, fills an account block with the stored user
 * name and server URI, then replaces the name with the server's res.users name and loads the
 * profile image through Volley, choosing the image URL format by server version. It also asks the
 * menu service for installed modules and remembers whether "openerp_enterprise" is among them,
 * which later decides whether the home entry shows in the settings dialog. When the styled
 * attribute enables it, a settings icon opens a dialog whose entries close the menu by broadcast
 * and then launch other screens, log out, or run the preferences flow. Preferences is a chain of
 * asynchronous calls: find the action id, run the action, pick a tree, list or form view, load its
 * dataset definition, load the current user's record, then open an edit screen. The shared
 * progress dialog mDialog stays open along that chain and is hidden on success and in the failure
 * callbacks the chain handles.
 */
package com.bririzo.merp.ui.home;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.ImageLoader;
import com.bririzo.merp.R;
import com.bririzo.merp.model.action.client.ClientAction;
import com.bririzo.merp.orm.UserService;
import com.bririzo.merp.orm.entity.UserAccountEntity;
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
import com.bririzo.merp.remote.v6.ErpV6DataService;
import com.bririzo.merp.ui.about.AboutActivity;
import com.bririzo.merp.ui.about.fragments.FeedbackDialogFragment;
import com.bririzo.merp.ui.action.ClientActionActivity;
import com.bririzo.merp.ui.action.EditModelActivity;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.ui.settings.SettingsActivityFullMerp;
import com.bririzo.merp.ui.settings.SettingsActivityMerp;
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
import com.bririzo.merp.util.VolleyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
* This object represents side menu.
* Shows the account block and the settings dialog (preferences, switch user, logout, feedback etc)
*
* */
public class MenuDrawer extends LinearLayout {
	/**
	 * Placeholders are %1 server URL, %2 user id and %3 the current time in millis, so each load
	 * asks for a different URL; the V7 variant adds %4, the session id, as a query parameter.
	 */
	public static final String PROFILE_IMAGE_URL = "%1$s/web/binary/image?model=res.users&id=%2$s&field=image&t=%3$s";
	public static final String PROFILE_IMAGE_URL_V13 = "%1$s/web/image?model=res.users&id=%2$s&field=image&t=%3$s";
	public static final String PROFILE_IMAGE_URL_V7 = "%1$s/web/binary/image?model=res.users&id=%2$s&field=image&t=%3$s&session_id=%4$s";

	/**
	 * Captured in onFinishInflate rather than in the constructors, so it is null before inflation;
	 * openOdooHome and onMerpSettings read it.
	 */
	private Context context;
	/**
	 * Progress dialog shared by both openPreferences methods; it is created at the start of the
	 * chain and hidden by whichever callback ends it.
	 */
	private ProgressDialog mDialog;
	/**
	 * Read from the styled attributes in init with a default of false; the one-argument
	 * constructor skips init, so it stays false there.
	 */
	private boolean showSettings;
	/**
	 * Set asynchronously by the loadModules callback and never cleared, so a settings dialog
	 * opened before that reply arrives hides the home entry.
	 */
	private boolean mOdooHomeAvailable;

	/**
	 * Skips init, so showSettings stays false and the settings icon never gets a click listener.
	 */
	public MenuDrawer(Context context) {
		super(context);
	}

	public MenuDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public MenuDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		// Index 0 is the first attribute declared in the Settings styleable; absent attributes
		// give the default false below.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.Settings); 
		showSettings = a.getBoolean(0, false);
		// The TypedArray must be recycled after reading; no values are taken from it afterwards.
		a.recycle();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Stored here for the click handlers that use the field instead of getContext().
		context = getContext();
		inflate(getContext(), R.layout.component_menu_drawer, this);

		final View settings = findViewById(R.id.drawer_settings);
		LinearLayout settingsLayout = findViewById(R.id.ll_settings);

		/*
		* Handle Settings icon
		* */
		if (showSettings) {
			// Only when enabled; otherwise the settings layout keeps its inflated visibility and
			// tapping the icon does nothing.
			settingsLayout.setVisibility(VISIBLE);
			settings.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onSettings();
				}
			});
		}

		/*
		* Load and set Profile Logo
		* */
		final RoundedImageView profileLogo = (RoundedImageView) findViewById(R.id.profile_logo);

		final TextView accountNameSettings = findViewById(R.id.accountSettingsName);
		final TextView accountMailView = (TextView) findViewById(R.id.accountSettingsMail);
		UserAccountEntity account = UserService.getUserAccount(getContext());

		// Both the image view and a stored account are needed; without either, the name, URI and
		// image are left as inflated.
		if(profileLogo != null && account != null){
			// Any exception while reading the session or building the request is logged and the
			// block keeps whatever text was already set.
			try{
				//set login name and server url as temp values while not loaded real value
				accountNameSettings.setText(account.getUserName());
				accountMailView.setText(account.getServerUri());
				//load realtime values
				String serverUrl = ErpPreference.getServerUrl(getContext());
				Integer userId = ErpService.getInstance().getSession().getUserId();

				// A one-element id list holding the current user's id, with only "name" requested,
				// so the reply carries one record.
				List<Object> userIds = new ArrayList<Object>();
				userIds.add(ErpService.getInstance().getSession().getUserId());
				Set<String> fields = new HashSet<String>();
				fields.add("name");
				ErpService.getInstance().getDataService().loadModelData("res.users", userIds, fields, new JsonResponseHandler<FormDataResponse>() {
					@Override
					public void onSuccess(FormDataResponse response) {
						// Takes the first record, the one for the single requested id, and
						// overwrites the temporary login name.
						ErpRecord record = response.getResult().get(0);
						String name = record.getName();
						accountNameSettings.setText(name);
					}
				});

				String resource;
				// The V13 check comes first so it wins over the v8-and-higher format; every other
				// server gets the V7 format with the session id. For user id 5 on a V13 server the
				// path becomes /web/image?model=res.users&id=5&field=image&t= followed by the
				// current millis.
				if (ErpService.getInstance().isV13()) {
					resource = String.format(PROFILE_IMAGE_URL_V13, serverUrl, userId, String.valueOf(System.currentTimeMillis()));
				} else if (ErpService.getInstance().isV8AndHigher()) {
					resource = String.format(PROFILE_IMAGE_URL, serverUrl, userId, String.valueOf(System.currentTimeMillis()));
				} else {
					resource = String.format(PROFILE_IMAGE_URL_V7, serverUrl, userId, String.valueOf(System.currentTimeMillis()), ErpService.getInstance().getSession().getSessionId());
				}
				// The launcher icon is used both while loading and when the request fails.
				ImageLoader.ImageListener imageListener =
						com.android.volley.toolbox.ImageLoader.getImageListener(profileLogo, R.drawable.ic_launcher, R.drawable.ic_launcher);
				// The loaded bitmap is limited to 300 by 300 pixels.
				VolleyHelper.getImageLoader().get(resource, imageListener, 300, 300);
			} catch (Exception e) {
				Log.e("mERP", "Setting block error, look session data", e);
			}
		}

		//define if user has acces and odoo home action
		ErpService.getInstance().getMenuService().loadModules(new JsonResponseHandler<ErpStringListResponse>() {
			@Override
			public void onSuccess(ErpStringListResponse response) {
				List<String> result = response.getResult();
				// Runs on every inflation, even without a stored account; only this exact module
				// name sets the flag.
				if (result.contains("openerp_enterprise")) {
					//we have enterprise on org.
					mOdooHomeAvailable = true;
				}
			}
		});
	}

	private void onSettings() {
		// A new dialog is built on each tap, so visibility below reflects the flags at the moment
		// of opening.
		final Dialog dialog = new Dialog(getContext(), R.style.Base_Theme_AppCompat_Light_Dialog);

		dialog.setContentView(R.layout.settings_dialog);

		final View odooHome = dialog.findViewById(R.id.action_odoo_home);
		final View preferences = dialog.findViewById(R.id.action_preferences);
		final View settings = dialog.findViewById(R.id.action_settings);
		final View about = dialog.findViewById(R.id.action_about);
		final View feedback = dialog.findViewById(R.id.action_feedback);
		final View switchUser = dialog.findViewById(R.id.action_switch_user);
		final View logout = dialog.findViewById(R.id.action_logout);
		final View btnCancel = dialog.findViewById(R.id.btn_cancel);

		// Same comparison as onMerpSettings: the full feature set is offered only when the
		// configured home activity is HomeActivity.
		boolean isFullView = Config.HOME_ACTIVITY.equals(HomeActivity.class);

		if (!isFullView) {
			//hide actions that are only available with the full home activity
			about.setVisibility(GONE);
			feedback.setVisibility(GONE);
			switchUser.setVisibility(GONE);
			logout.setVisibility(GONE);
		}

		// Reads the flag now; a later loadModules reply does not update an already open dialog.
		odooHome.setVisibility(mOdooHomeAvailable ? VISIBLE : GONE);
		odooHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				openOdooHome();
			}
		});

		preferences.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before openPreferences, which then shows its own progress dialog.
				dialog.dismiss();
				openPreferences();
			}
		});

		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFeedback();
				dialog.dismiss();
			}
		});

		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAbout();
				dialog.dismiss();
			}
		});

		switchUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSwitchUser();
				dialog.dismiss();
			}
		});


		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMerpSettings();
				dialog.dismiss();
			}
		});

		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled first so a second tap cannot start another logout before the dialog
				// closes.
				logout.setEnabled(false);
				onLogout();
				dialog.dismiss();
			}
		});

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Send broadcast to close menu
				BroadcastUtil.sendCloseMenuBroadcast(getContext());
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void openOdooHome() {
		// Builds the online home client action and opens it with no extra arguments.
		ClientAction odooAction = ClientAction.createOdooOnlineHomeAction(context);
		Intent clientActivityIntent = ClientActionActivity.createIntent(context, odooAction, null);
		context.startActivity(clientActivityIntent);

	}

	private void onMerpSettings() {
		// Send broadcast to close menu
		BroadcastUtil.sendCloseMenuBroadcast(context);

		// Picks the full or reduced settings screen by the same home-activity check used in
		// onSettings.
		if(Config.HOME_ACTIVITY.equals(HomeActivity.class)){
			context.startActivity(new Intent(context, SettingsActivityFullMerp.class));
		} else {
			context.startActivity(new Intent(context, SettingsActivityMerp.class));
		}
	}

	private void onSwitchUser() {
		// Send broadcast to close menu
		BroadcastUtil.sendCloseMenuBroadcast(getContext());

		// Open switch user activity
		getContext().startActivity(new Intent(getContext(), SwitchUserActivity.class));
	}

	private void onFeedback() {
		// The feedback fragment needs a FragmentActivity host; any other context throws
		// ClassCastException, which is logged, and no dialog is shown.
		try {
			// Send broadcast to close menu
			BroadcastUtil.sendCloseMenuBroadcast(getContext());

			// Show feedback dialog
			final FragmentActivity activity = (FragmentActivity) getContext();
			final FeedbackDialogFragment dialogFragment = new FeedbackDialogFragment();
			dialogFragment.show(activity.getSupportFragmentManager(), "FeedbackDialogFragment");
		} catch (ClassCastException e) {
			Log.e("mERP", "Invalid context class.", e);
		}
	}

	private void onAbout() {
		// Send broadcast to close menu
		BroadcastUtil.sendCloseMenuBroadcast(getContext());

		// Open about activity
		getContext().startActivity(new Intent(getContext(), AboutActivity.class));
	}

	private void onLogout() {
		// Send broadcast to close menu
		BroadcastUtil.sendCloseMenuBroadcast(getContext());
        
        // The analytics event is logged before the server call, so it is recorded whether or not
        // logout succeeds.
        AnalyticsUtil.shared().logEvent("BEHAVIOR", "Logout", "MenuDrawer/Logout");

		final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_logout, getContext());

		// Make logout call
		ErpService.getInstance().getAuthService().logout(new JsonResponseHandler<ErpBaseResponse>() {
			@Override
			public void onFinish() {
				// The progress dialog is hidden before the local session is cleared.
				DialogUtil.hideDialog(dialog);

				// Logout local DB account even logout fails
				LoadHelper.cleanSessionAndLogout(getContext());
				// Notification id 1 is cancelled once the local logout has run.
				hideDemoNotification();
			}

			@Override
			public void onSuccess(ErpBaseResponse response) {
				//Implementation on ->onFinish()
			}
		});
	}
	private void hideDemoNotification() {
		//hide demo notification after logout
		NotificationUtil.cancelNotification(getContext(), 1);
	}

	/**
	 * Second stage of preferences: runs the action identified by actionId, then opens the current
	 * user's record in a form built from the first usable view.
	 */
	private void openPreferences(ErpId actionId) {
		//call run preference action
		LoadHelper.runPreferenceAction(getContext(), actionId, false, new LoadHelper.LoadListener() {
			@Override
			public void onSuccess(Object obj) {
				ErpGenericResponse response = (ErpGenericResponse) obj;
				// A result that is not an action ends the chain silently, with no toast.
				if (!(response.result instanceof ErpAction)) {
					DialogUtil.hideDialog(mDialog);
					return;
				}
				ErpAction action = (ErpAction) response.result;
				final String model = action.getResourceModel();
				List<ErpIdPair> views = action.getViews();
				ErpIdPair validView = null;
				if (!ValueHelper.isEmpty(views)) {
					//try to find a list, tree or form view
					for (ErpIdPair erpId : views) {
						ViewType type = ViewType.getType(erpId.getValue());
						switch (type) {
							case TREE:
							case LIST:
							case FORM: {
								validView = erpId;
								// This break only leaves the switch; the check below leaves the
								// loop.
								break;
							}
						}
						if (validView != null) {
							//already found
							break;
						}
					}
				}
				if (validView == null) {
					//incorrect case
					DialogUtil.hideDialog(mDialog);
					Toast.makeText(getContext(), R.string.toast_incorrect_preferences_setup, Toast.LENGTH_LONG).show();
					return;
				}
				// The type is computed again from the chosen pair to decide which builder to use.
				ViewType validViewType = ViewType.getType(validView.getValue());

				//load dataset
				CacheDataHelper.getInstance().loadDatasetDefinition(getContext(), model, validView.getKey(), validView.getValue(), null, new CacheDataHelper.DatasetLoadListener() {
					@Override
					public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> definitions) {
						final FormViewBuilder formViewBuilder;
						// Tree and list views get a form builder derived from a tree builder; a
						// form view uses its template directly.
						if (validViewType == ViewType.TREE || validViewType == ViewType.LIST) {
							formViewBuilder = FormViewBuilder.builderFromTreeBuilder(TreeViewBuilder.builderFromTemplate(dataset));
						} else {
							formViewBuilder = FormViewBuilder.builderFromTemplate(dataset);
						}

						ErpDataService dataService = ErpService.getInstance().getDataService();
						// The current user's id is the record to load, so the screen edits the
						// user's own record in the action's model.
						final ErpId userId = ErpId.erpIdWithData(ErpService.getInstance().getSession().getUserId());
						// Only the fields defined by the builder are requested.
						dataService.loadFormData(model, userId, formViewBuilder.getFieldDefinitions().keySet(), new JsonResponseHandler<FormDataResponse>() {
							@Override
							public void onSuccess(FormDataResponse formData) {
								// A copy of the first result record gets "id" added, so the edit
								// screen's record carries the user id.
								ErpRecord record = new ErpRecord(formData.getResult().get(0));
								record.put("id", userId.getData());
								DialogUtil.hideDialog(mDialog);

								//open form activity for user
								Intent intent = EditModelActivity.newInstance(getContext(), userId, model, record, new ErpRecord(), formViewBuilder, null, false);
								// The new-window flag is added, and the intent is started for
								// result with REQUEST_CODE_EDIT, which needs the context to be an
								// Activity.
								intent.putExtra("EXTRA_IS_NEW_WINDOW", true);
								((Activity) getContext()).startActivityForResult(intent, EditModelActivity.REQUEST_CODE_EDIT);
							}

							@Override
							public void onFailure(Throwable e, String responseString) {
								super.onFailure(e, responseString);
								DialogUtil.hideDialog(mDialog);
							}

							@Override
							public void onFail(ErpBaseResponse response) {
								super.onFail(response);
								DialogUtil.hideDialog(mDialog);
							}

							@Override
							public void publishProgress(float progress) {

							}
						});
					}
				});
			}

			@Override
			public void onFail() {
				// A failed action run hides the progress and shows the same toast as a missing
				// usable view.
				DialogUtil.hideDialog(mDialog);
				Toast.makeText(getContext(), R.string.toast_incorrect_preferences_setup, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Entry point of preferences: closes the menu, shows the shared progress dialog and resolves
	 * the action id before the second stage.
	 */
	private void openPreferences() {
		// Send broadcast to close menu
		BroadcastUtil.sendCloseMenuBroadcast(getContext());

		//open progress dialog
		mDialog = DialogUtil.showProgress(R.string.progress_loading_preferences, getContext());
		//call rpc to find action id
		ErpDataService service = ErpService.getInstance().getDataService();
		// Only the V6 data service asks the server for the action id; other services pass the
		// fixed reference "base.action_res_users_my" straight to the second stage.
		if (service instanceof ErpV6DataService) {
			((ErpV6DataService) service).loadPreferenceActionId(true, new JsonResponseHandler<ErpStringResponse>() {
				@Override
				public void onFinish() {
					// Does not hide the dialog, because on success the chain continues with it
					// still open.
					super.onFinish();
				}

				@Override
				public void onFailure(Throwable e, String responseString) {
					super.onFailure(e, responseString);
					DialogUtil.hideDialog(mDialog);
				}

				@Override
				public void onSuccess(ErpStringResponse response) {
					String result = response.getResult();
					// The reply must be a decimal integer string, for example "42" becomes id 42.
					openPreferences(ErpId.erpIdWithData(Integer.parseInt(result)));
				}

				@Override
				public void onFail(ErpBaseResponse response) {
					super.onFail(response);
					DialogUtil.hideDialog(mDialog);
				}

				@Override
				public void publishProgress(float progress) {

				}
			});
		} else {
				openPreferences(ErpId.erpIdWithData("base.action_res_users_my"));
		}
	}
}
