/*
 * Turns a form button definition into a click action: initializeCallbacks picks one handler from
 * the button's special flag or type and stores it, and execute or FormButtonComponent's click runs
 * it. Object, action and mERP handlers ask for confirmation first when the definition has confirm
 * text. Workflow and object handlers may first save the record through the WizardCallback, then
 * call the server with the returned id. Every server call shows a progress dialog that is hidden
 * on each outcome, and offers a retry after a transport failure. Active id, model, record and
 * action context are read at click time, so setters may follow initializeCallbacks.
 */
package com.bririzo.merp.ui.util.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.ActionUtil;
import com.bririzo.merp.model.action.ActiveActionContext;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.action.MerpActionProvider;
import com.bririzo.merp.model.action.generic.GenericMerpAction;
import com.bririzo.merp.model.action.window.WindowAction;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.ErpNewRecordResponse;
import com.bririzo.merp.remote.dto.response.model.ErpAction;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.form.FormButton;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handler wrapper for one form button; setButtonDefinition must be called before
 * initializeCallbacks, getModifiers or createActionContext, which dereference the definition.
 */
public class FormActionButton {
	private Context mContext;
	private FormButton mButtonDefinition;
	private ErpId mActiveId;
	private String mModel;
	private View.OnClickListener mOnClickListener;
	private ErpRecord mModelObject;
	/**
	 * Optional hook that saves or creates the record before workflow and object calls; when null
	 * those calls use mActiveId directly.
	 */
	private WizardCallback objectButtonPreExecuteCallback;

	public FormActionButton(Context context) {
		mContext = context;
	}

	public void setButtonDefinition(FormButton buttonDefinition) {
		mButtonDefinition = buttonDefinition;
	}

	public String getTitle() {
		return mButtonDefinition != null ? mButtonDefinition.getCaption() : null;
	}

	/**
	 * A "cancel" special wins over the button type, so such a button only closes the screen and
	 * never calls the server. An UNKNOWN type sets no listener, so execute does nothing after the
	 * toast.
	 */
	public void initializeCallbacks() {
		if ("cancel".equals(mButtonDefinition.getSpecial())) {
			createCallSpecialCancel();
			return;
		}

		switch (mButtonDefinition.getType()) {
		case WORKFLOW:
			createCallWorkflow();
			break;
		case ACTION:
			createCallAction();
			break;
		case OBJECT:
			createCallObject();
			break;
		case mERP:
			createMerpAction();
			break;
		case UNKNOWN:
			Toast.makeText(mContext, "Unknown button type", Toast.LENGTH_SHORT)
					.show();
			break;
		}
	}

	/**
	 * Runs the step at once when there is no confirm text; otherwise the step runs only from the
	 * OK button, and Cancel simply dismisses the dialog.
	 */
	private void confirm(final Runnable runnable) {
		String text = mButtonDefinition.getConfirm();
		if (ValueHelper.isEmpty(text)) {
			runnable.run();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(null);
		builder.setMessage(text);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						runnable.run();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		DialogUtil.showDialog(builder.create());
	}

	private void createMerpAction() {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirm(new Runnable() {

					@Override
					public void run() {
						callMerpAction();
					}
				});
			}
		};
		setOnClickListener(listener);
	}

	/**
	 * The action is looked up by button name with -1 as the first argument; a null result is
	 * reported with a toast rather than an error.
	 */
	private void callMerpAction() {
		GenericMerpAction action = MerpActionProvider.getAction(-1,
				mButtonDefinition.getName());
		if (action != null) {
			action.execute(mContext, mModel, mActiveId, mModelObject);
		} else {
			Toast.makeText(
					mContext,
					mContext.getString(R.string.toast_unknown_merp_action,
							mButtonDefinition.getName()), Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void createCallSpecialCancel() {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BroadcastUtil.sendCloseBroadcast(mContext);
			}
		};
		setOnClickListener(listener);
	}

	/**
	 * Listeners are invoked with a null view; none of the handlers built here read their view
	 * argument.
	 */
	public void execute() {
		if (mOnClickListener != null) {
			mOnClickListener.onClick(null);
		}
	}

	private void createCallWorkflow() {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirm(new Runnable() {
					@Override
					public void run() {
						callWorkflow();
					}
				});
			}
		};

		setOnClickListener(listener);
	}

	private void createCallObject() {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirm(new Runnable() {
					@Override
					public void run() {
						// With a wizard callback, the record is saved first and the object call
						// uses the id the server returns; an empty result stops the chain
						// silently.
						if (objectButtonPreExecuteCallback != null) {
							objectButtonPreExecuteCallback
									.callButton(new JsonResponseHandler<ErpNewRecordResponse>() {
										@Override
										public void onSuccess(
												ErpNewRecordResponse response) {
											if (!ValueHelper.isEmpty(response
													.getResult())) {
												objectButtonPreExecuteCallback
														.refreshRecordId(response
																.getResult());
												callObject(response.getResult());
											}
										}

										@Override
										public void onFail(
												ErpBaseResponse errorResponse) {
											super.onFail(errorResponse);
											Toast.makeText(
													mContext,
													R.string.toast_failed_to_call_wizard,
													Toast.LENGTH_LONG).show();
										}

										@Override
										public void onFailure(Throwable e,
												String errorResponse) {
											super.onFailure(e, errorResponse);
											Toast.makeText(
													mContext,
													R.string.toast_failed_to_call_wizard,
													Toast.LENGTH_LONG).show();
										}
									});
						} else {
							// Without a callback an id built from -1 is passed; callObject decides
							// through isEmptyId whether to fall back to mActiveId.
							callObject(ErpId.erpIdWithData(-1));
						}
					}
				});
			}
		};

		setOnClickListener(listener);

	}

	private void callWorkflow() {
		// Retry re-enters callWorkflow, so a retry after a network failure also repeats the wizard
		// save step.
		final Runnable retryRunnable = new Runnable() {
			@Override
			public void run() {
				callWorkflow();
			}
		};

		if (objectButtonPreExecuteCallback != null) {
			objectButtonPreExecuteCallback
					.callButton(new JsonResponseHandler<ErpNewRecordResponse>() {
						@Override
						public void onSuccess(ErpNewRecordResponse response) {
							if (!ValueHelper.isEmpty(response.getResult())) {
								objectButtonPreExecuteCallback
										.refreshRecordId(response.getResult());
								// The saved id replaces mActiveId, so later clicks and other calls
								// on this button use the stored record.
								mActiveId = response.getResult();
								executeWorkflow(response.getResult(),
										retryRunnable);
							}
						}

						@Override
						public void onFail(ErpBaseResponse errorResponse) {
							super.onFail(errorResponse);
							Toast.makeText(mContext,
									R.string.toast_failed_to_call_wizard,
									Toast.LENGTH_LONG).show();
						}

						@Override
						public void onFailure(Throwable e, String errorResponse) {
							super.onFailure(e, errorResponse);
							Toast.makeText(mContext,
									R.string.toast_failed_to_call_wizard,
									Toast.LENGTH_LONG).show();
						}
					});
		} else {
			executeWorkflow(mActiveId, retryRunnable);

		}

	}

	/**
	 * Transport failures (onFailure) offer a retry dialog; server-reported errors (onFail) only
	 * hide the progress. Success asks open screens to refresh.
	 */
	private void executeWorkflow(ErpId useRecordId, final Runnable retryRunnable) {
		final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_loading,
				mContext);
		ErpService.getInstance()
				.getDataService()
				.callWorkflowButton(mModel, useRecordId,
						mButtonDefinition.getName(),
						new JsonResponseHandler<ErpBaseResponse>() {

							@Override
							public void onSuccess(ErpBaseResponse response) {
								DialogUtil.hideDialog(dialog);
								BroadcastUtil.sendRefreshBroadcast(mContext);
							}

							@Override
							public void onFailure(Throwable e,
									String errorResponse) {
								DialogUtil.hideDialog(dialog);
								DialogUtil.showRetry(R.string.dialog_retry_button,
										retryRunnable);
							}

							@Override
							public void onFail(ErpBaseResponse errorResponse) {
								DialogUtil.hideDialog(dialog);
							}

							@Override
							public void publishProgress(float percent) {
								DialogUtil.setMessage(dialog,
										R.string.progress_loading_format,
										percent);
							}
						});
	}

	private void callObject(final ErpId newModelId) {
		// Retry reuses the same id, so unlike workflows it does not repeat the wizard save.
		final Runnable retryRunnable = new Runnable() {
			@Override
			public void run() {
				callObject(newModelId);
			}
		};

		List<ErpId> useRecordIds = new ArrayList<>();

		// Example: a null id or one reporting isEmptyId sends [mActiveId]; otherwise only the new
		// id is sent.
		if (newModelId == null || newModelId.isEmptyId()) {
			useRecordIds.add(mActiveId);
		} else {
			useRecordIds.add(newModelId);
		}

		final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_loading,
				mContext);

		// Built once and shared by the request and the follow-up action context, so both see the
		// same values.
		final HashMap<String, Object> actionContext = createActionContext();

		ErpService
				.getInstance()
				.getDataService()
				.callButton(
						mModel,
						useRecordIds,
						mButtonDefinition.getName(),
						actionContext,
						new JsonResponseHandler<ErpGenericResponse<BaseAction>>() {
							@Override
							public void onSuccess(
									ErpGenericResponse<BaseAction> actionResponse) {
								DialogUtil.hideDialog(dialog);
								BaseAction action = actionResponse.result;
								// Runs before the null check, so a new window can be closed even
								// when the server returns no follow-up action.
								closeNewWindowIfNeed(action);
								if (action != null) {
									ErpId useRecordId = !ValueHelper
											.isEmpty(newModelId) ? newModelId
											: mActiveId;
									ActiveActionContext context = new ActiveActionContext(
											useRecordId, mModel, actionContext);

									ActionUtil.executeAction(mContext, action,
											mModelObject, context);
								} else {
									BroadcastUtil.sendRefreshBroadcast(mContext);
								}
							}

							@Override
							public void onFailure(Throwable e,
									String errorResponse) {
								DialogUtil.hideDialog(dialog);
								DialogUtil.showRetry(R.string.dialog_retry_button,
										retryRunnable);
							}

							@Override
							public void onFail(ErpBaseResponse errorResponse) {
								DialogUtil.hideDialog(dialog);
							}

							@Override
							public void publishProgress(float percent) {
								DialogUtil.setMessage(dialog,
										R.string.progress_loading_format,
										percent);
							}
						});
	}

	/**
	 * A wizard running in a window always closes that window. Otherwise only a window action
	 * targeting a new window triggers the close broadcast.
	 */
	private void closeNewWindowIfNeed(BaseAction action) {
		if (objectButtonPreExecuteCallback != null
				&& objectButtonPreExecuteCallback.isWindow()) {
			BroadcastUtil.sendCloseNewWindowBroadcast(mContext);
			return;
		}

		if (action instanceof WindowAction) {
			String target = ((WindowAction) action).getTarget();
			if (ErpAction.ActionTarget.NEW.getValue().equals(target)) {
				BroadcastUtil.sendCloseNewWindowBroadcast(mContext);
			}
		}
	}

	private void createCallAction() {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirm(new Runnable() {
					@Override
					public void run() {
						callAction();
					}
				});
			}
		};
		setOnClickListener(listener);
	}

	/**
	 * Loads the action whose id is the button name, then runs it with the active record. Retry
	 * reruns the whole load.
	 */
	private void callAction() {
		final Runnable retryRunnable = new Runnable() {
			@Override
			public void run() {
				callAction();
			}
		};

		final ProgressDialog dialog = DialogUtil.showProgress(
				R.string.progress_load_action, mContext);
		ErpId useActionId = ErpId.erpIdWithData(mButtonDefinition.getName());

		HashMap<String, Object> dataContext = new HashMap<String, Object>();
		// The do_not_eval flag is added only when the server is older than v10; newer servers get
		// an empty data context.
		if (!ErpService.getInstance().isV10AndHigher()) {
			dataContext.put("do_not_eval", true);
		}

		final JsonResponseHandler<ErpGenericResponse<BaseAction>> responseHandler = new JsonResponseHandler<ErpGenericResponse<BaseAction>>() {

			@Override
			public void onSuccess(ErpGenericResponse<BaseAction> response) {
				DialogUtil.hideDialog(dialog);
				closeNewWindowIfNeed(response.result);
				if (response.result != null) {
					// A fresh context is built here rather than reusing the one sent with the
					// request; both come from the same inputs.
					ActiveActionContext context = new ActiveActionContext(
							mActiveId, mModel, createActionContext());

					ActionUtil.executeAction(mContext, response.result,
							mModelObject, context);
				}
			}

			@Override
			public void onFailure(Throwable exception, String errorResponse) {
				DialogUtil.hideDialog(dialog);
				DialogUtil.showRetry(R.string.dialog_retry_button, retryRunnable);
			}

			@Override
			public void onFail(ErpBaseResponse error) {
				DialogUtil.hideDialog(dialog);
			}

			@Override
			public void publishProgress(float percent) {
				DialogUtil.setMessage(dialog,
						R.string.progress_load_action_format, percent);
			}
		};
		LoadHelper.runBtnAction(useActionId, createActionContext(), dataContext,
				responseHandler, false);
	}

	/**
	 * Fills context placeholders from mActiveId, then resolves the context against mModelObject. A
	 * plain Object stands in when no user context was set, so processDomains never receives null.
	 */
	private HashMap<String, Object> createActionContext() {
		String context = mButtonDefinition.getContext();
		if (!ValueHelper.isEmpty(context)) {
			context = ValueHelper.replaceContextPlaceholders(context, mActiveId);
		}
		Object userContext = mActionContext;
		if (userContext == null) {
			userContext = new Object();
		}
		return ValueHelper.processDomains(mModelObject, new ErpRecord(), context,
				userContext);
	}

	public void setActiveId(ErpId id) {
		mActiveId = id;
	}

	public void setModel(String model) {
		mModel = model;
	}

	public void setOnClickListener(View.OnClickListener clickListener) {
		mOnClickListener = clickListener;
	}

	public Map<String, Object> getModifiers() {
		return mButtonDefinition.getModifiers();
	}

	public void setModelObject(ErpRecord modelObject) {
		mModelObject = modelObject;
	}

	public void setObjectButtonPreExecuteCallback(
			WizardCallback objectButtonPreExecuteCallback) {
		this.objectButtonPreExecuteCallback = objectButtonPreExecuteCallback;
	}

	/**
	 * Lets the hosting form persist the record before a button runs; callButton must report the
	 * saved record id through the handler.
	 */
	public interface WizardCallback {
		void callButton(JsonResponseHandler<ErpNewRecordResponse> responseHandler);

		void refreshRecordId(ErpId newRecordId);

		boolean isWindow();
	}

	/**
	 * Caller-supplied context merged by createActionContext; read at click time.
	 */
	private Object mActionContext;

	public void setActionContext(Object context) {
		mActionContext = context;
	}

	public Object getActionContext() {
		return mActionContext;
	}

}
