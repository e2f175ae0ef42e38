/*
 * Shows one server record across tabbed pages and offers create, edit, delete, share and toolbar
 * actions on it. newInstance packs the record id, model name, form builder, action info and two
 * flags into the arguments; onCreate reads them back and onCreateView builds the tab views from
 * the builder. loadData fetches every field the builder defines and, on success, replaces
 * mContentData and posts a message so reloadContent runs on the main thread and pushes each value
 * into its view. mLoadComplete is shared state: it decides whether empty fields are hidden,
 * whether edit and delete are enabled, and whether the record goes into saved state.
 */
package com.bririzo.merp.ui.action.fragments.impl;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.ActionUtil;
import com.bririzo.merp.model.action.ActiveActionContext;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.action.generic.GenericMerpAction;
import com.bririzo.merp.model.action.share.ShareTask;
import com.bririzo.merp.model.action.window.WindowAction;
import com.bririzo.merp.model.toolbar.Toolbar;
import com.bririzo.merp.model.toolbar.ToolbarGroup;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse;
import com.bririzo.merp.remote.dto.response.ErpNewRecordResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpAction;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.EditModelActivity;
import com.bririzo.merp.ui.action.adapters.FormTabAdapter;
import com.bririzo.merp.ui.action.fragments.ViewAction;
import com.bririzo.merp.ui.action.fragments.ViewActionUtil;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.ModelProvider;
import com.bririzo.merp.ui.util.components.FormActionButton;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.util.components.RelationFieldToOne;
import com.bririzo.merp.ui.util.components.ViewReferenceField;
import com.bririzo.merp.ui.util.components.ViewSelectionField;
import com.bririzo.merp.ui.util.components.m2m.RelationFieldToMany;
import com.bririzo.merp.ui.util.form.FormField;
import com.bririzo.merp.ui.util.form.FormTab;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.ui.util.form.TabView;
import com.bririzo.merp.ui.widgets.binary.view.BinaryFieldView;
import com.bririzo.merp.ui.widgets.text.view.ViewTextField;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.ModifierHelper;
import com.bririzo.merp.util.ValueHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class FormViewFragment extends Fragment implements ModelProvider {

    /**
     * Keys into the arguments bundle, except EXTRA_CONTENT_DATA, which keys the saved-instance
     * bundle written in onSaveInstanceState.
     */
    private static final String EXTRA_FORM_BUILDER = "FormViewFragment.EXTRA_FORM_BUILDER";
    private static final String EXTRA_CONTENT_DATA = "FormViewFragment.EXTRA_CONTENT_DATA";
    private static final String EXTRA_HAS_OPTIONS_MENU = "FormViewFragment.EXTRA_HAS_OPTIONS_MENU";
    private static final String EXTRA_RESOURCE_MODEL = "FormViewFragment.EXTRA_RESOURCE_MODEL";
    private static final String EXTRA_ID = "FormViewFragment.EXTRA_ID";
    private static final String EXTRA_ACTION_INFO = "EXTRA_ACTION_INFO";
    private static final String EXTRA_READ_ONLY = "FormViewFragment.EXTRA_READ_ONLY";

    /**
     * After a confirmed delete, RESULT_DELETE_SUCCESS goes to the parent fragment together with
     * REQUEST_CODE_DELETE_MODEL, or becomes the activity result when there is no parent.
     */
    public static final int RESULT_DELETE_SUCCESS = 1;
    public static final int REQUEST_CODE_DELETE_MODEL = 101;

    /**
     * The only message code the handler below acts on; messages with any other what value are
     * ignored.
     */
    private static final int HANDLER_RELOAD_CONTENT = 1;

    private ViewPager mViewPager;
    private FormTabAdapter mFormTabAdapter;
    private PagerTabStrip mPageIndicator;
    private Toolbar mToolbar;
    private List<FormTab> mTabs;

    /**
     * Bound to the main looper, so reloadContent, which touches views, runs on the UI thread
     * whatever thread sends the message. Posting also defers the refresh until the current
     * callback, such as onActivityCreated, has returned.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_RELOAD_CONTENT) {
                reloadContent();
            }
        }
    };

    private LoadingView mLoadingView;
    /**
     * The record being shown. Null means nothing is held; loadData then seeds a record holding
     * only "id" so the views can be laid out before the fetch returns.
     */
    private ErpRecord mContentData;

    private ErpId mRecordId;
    private String mResourceModel;
    private BaseAction mActionInfo;
    private boolean mIsReadOnly;
    /**
     * Becomes true only after a fetch succeeds or a record is restored from saved state. While it
     * is false, fields with no value stay visible and edit and delete stay disabled.
     */
    private AtomicBoolean mLoadComplete = new AtomicBoolean(false);

    /**
     * Every input goes into the arguments bundle so it survives the system recreating the
     * fragment. The record id, action info and builder are stored with putSerializable, so their
     * types must be Serializable.
     */
    public static FormViewFragment newInstance(ErpId recordId, String resourceModel, FormViewBuilder formBuilder,
                                               BaseAction actionInfo, boolean hasOptionsMenu, boolean isReadOnly) {
        FormViewFragment fragment = new FormViewFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_ID, recordId);
        args.putString(EXTRA_RESOURCE_MODEL, resourceModel);
        args.putSerializable(EXTRA_FORM_BUILDER, formBuilder);
        args.putSerializable(EXTRA_ACTION_INFO, actionInfo);
        args.putBoolean(EXTRA_HAS_OPTIONS_MENU, hasOptionsMenu);
        args.putBoolean(EXTRA_READ_ONLY, isReadOnly);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the arguments without a null check, so the fragment must be created through
        // newInstance.
        mIsReadOnly = getArguments().getBoolean(EXTRA_READ_ONLY);
        mResourceModel = getArguments().getString(EXTRA_RESOURCE_MODEL);
        mRecordId = (ErpId) getArguments().getSerializable(EXTRA_ID);
        mActionInfo = (BaseAction) getArguments().getSerializable(EXTRA_ACTION_INFO);

        // A fresh empty list goes to the toolbar built here. The toolbar later adds its groups to
        // the options menu and supplies the sub-menu items that onOptionsItemSelected looks up.
        ArrayList<GenericMerpAction> menu = new ArrayList<>();
        mToolbar = Toolbar.createFrom(getFormBuilder().getDataSet(), menu);
    }

    /**
     * Reads the builder back from the arguments on every call instead of keeping it in a field.
     */
    public FormViewBuilder getFormBuilder() {
        return (FormViewBuilder) getArguments().getSerializable(EXTRA_FORM_BUILDER);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_form_content_view, container, false);

        mViewPager = (ViewPager) layout.findViewById(R.id.viewPager);

        // The tab views are built once per view creation. reloadContent later fills these same
        // views, so mTabs must exist before any reload message is handled.
        mTabs = getFormBuilder().create(inflater);
        mFormTabAdapter = new FormTabAdapter();
        mViewPager.setAdapter(mFormTabAdapter);

        mPageIndicator = (PagerTabStrip) layout.findViewById(R.id.titleIndicator);
        mPageIndicator.setBackgroundColor(getResources().getColor(R.color.pager_tab_darker));
        mPageIndicator.setTabIndicatorColorResource(R.color.caribbean_pager_tab_indicator);
        mPageIndicator.setTextColor(getResources().getColor(R.color.sel_paiger_tab_text_color));

        // Tab titles use a fixed size of 16 scaled pixels.
        mPageIndicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        mLoadingView = (LoadingView) layout.findViewById(R.id.loading_view);
        // Retry clears the record first. loadData then reseeds it with only the id, resets
        // mLoadComplete and refreshes the views before it fetches again.
        mLoadingView.setOnReloadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContentData = null;
                loadData();
            }
        });

        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The options menu is always enabled. EXTRA_HAS_OPTIONS_MENU only chooses which menu
        // resource is inflated and whether the title is set.
        setHasOptionsMenu(true);
        // The saved record is non-null only if it had been fully loaded. When it is null, loadData
        // below sets mLoadComplete back to false, so the true set here lasts only when a record
        // was actually restored.
        if (savedInstanceState != null) {
            Serializable savedData = savedInstanceState.getSerializable(EXTRA_CONTENT_DATA);
            mContentData = (ErpRecord) savedData;
            mLoadComplete.set(true);
        }


        // A restored record needs no fetch. The pager is shown and the refresh is posted rather
        // than called directly, so it runs after this callback returns.
        if (mContentData == null) {
            loadData();
        } else {
            mViewPager.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessage(HANDLER_RELOAD_CONTENT);
        }

    }

    /**
     * Returns early when detached. Otherwise it invalidates the menu so onPrepareOptionsMenu
     * re-evaluates edit and delete, sets the record name as the title when this fragment owns the
     * menu, fills each tab's views by field type, and finally gives the tabs and record to the
     * adapter.
     */
    private void reloadContent() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.supportInvalidateOptionsMenu();
        boolean hasOptionsMenu = getArguments().getBoolean(EXTRA_HAS_OPTIONS_MENU);
        if (hasOptionsMenu) {
            activity.setTitle(mContentData.getName());
        }

        FormViewBuilder formBuilder = getFormBuilder();
        Map<String, ErpField> fieldDefinitions = formBuilder.getFieldDefinitions();

        for (FormTab tab : mTabs) {
            for (TabView tabView : tab.getViewHolder()) {
                String fieldName = tabView.getName();
                View view = tabView.getView();
                // Each tab view is matched by field name to its definition and its value. The
                // definition's type decides which refresh method casts the view, so the view class
                // must match that type.
                ErpField erpField = fieldDefinitions.get(fieldName);
                Object data = mContentData.get(fieldName);

                ErpFieldType fieldType = erpField.getFieldType();
                // A missing value hides the view only after a completed load. For example, on the
                // placeholder pass the record holds only "id" and mLoadComplete is false, so every
                // field is VISIBLE. After a load that lacks a field, the same view becomes GONE.
                if (data == null) {
                    view.setVisibility(mLoadComplete.get() ? View.GONE : View.VISIBLE);
                    continue;
                }
                switch (fieldType) {
                    case DATE:
                    case DATE_TIME:
                        refreshDateField(data, view, fieldType);
                        break;
                    case CHAR:
                    case HTML:
                    case TEXT:
                        refreshTextField(data, view);
                        break;
                    case FLOAT:
                    case MONETARY:
                        // Float and monetary values are formatted with the field's digit count,
                        // and the translated value replaces data before it is shown.
                        data = ValueHelper.applyDecimalTranslation(getActivity(), data, erpField.getDigits());
                        refreshTextField(data, view);
                        break;
                    case INT:
                    case INTEGER:
                        // Integer types are converted through ValueHelper before display, so the
                        // text field receives an Integer rather than the raw value.
                        Integer val = ValueHelper.dataToInt(data);
                        refreshTextField(val, view);
                        break;
                    case BOOLEAN:
                        refreshBooleanField(data, view);
                        break;
                    case BINARY:
                        refreshBinaryField(data, view);
                        break;
                    case SELECTION:
                        refreshSelectionField(data, view);
                        break;
                    case REFERENCE:
                        refreshReferenceField(data, view);
                        break;
                    case MANY_2_ONE:
                    case ONE_2_MANY:
                    case MANY_2_MANY:
                    case ONE_2_ONE:
                        refreshRelationField(data, view, erpField);
                        break;
                    // Any other type gets no value set here but still goes through the visibility
                    // check below.
                    default:
                        break;

                }

                // A view is hidden if its FormField tag marks it invisible, or if its modifiers
                // yield a true "invisible" rule evaluated against the current record. A view
                // without a FormField tag is made visible here.
                boolean boolInvisible = false;
                if (view.getTag() instanceof FormField) {
                    FormField formField = (FormField) view.getTag();
                    boolInvisible = formField.isInvisible();
                    Map<String, Object> modifiers = formField.getModifiers();
                    if (!ValueHelper.isEmpty(modifiers)) {
                        boolInvisible = boolInvisible || ModifierHelper.checkBooleanModifier("invisible", modifiers, mContentData);
                    }
                }

                view.setVisibility(boolInvisible ? View.GONE : View.VISIBLE);
            }

            // Labels and action buttons are refreshed after each tab's fields. A fresh action
            // context and a fresh write callback are created for every tab.
            tab.invalidateLabels(mContentData);
            tab.invalidateActions(mContentData, getParentModel(), mResourceModel, activeActionContext(), createObjectWriteListener());

        }

        mFormTabAdapter.setTabs(mTabs, mContentData);
        // The page strip appears only when there is more than one tab; with one tab it is GONE.
        mPageIndicator.setVisibility(mFormTabAdapter.getCount() > 1 ? View.VISIBLE : View.GONE);


    }

    /**
     * Callback given to form action buttons. refreshRecordId lets a button switch this fragment to
     * another record id, which later calls then use. isWindow is true only when the action info is
     * a WindowAction whose target equals the NEW action target's value.
     */
    private FormActionButton.WizardCallback createObjectWriteListener() {
        return new FormActionButton.WizardCallback() {

            @Override
            public void callButton(JsonResponseHandler<ErpNewRecordResponse> createHandler) {
                // write an empty update, then hand the record id to the button handler
                ErpService.getInstance().getDataService().updateModel(
                        new ErpRecord(), mRecordId, mResourceModel, new JsonResponseHandler<ErpBooleanResponse>() {

                    @Override
                    public void onSuccess(ErpBooleanResponse response) {
                        // The response is built locally rather than taken from the server, and
                        // carries the id held at the moment of success. createHandler is called
                        // only from onSuccess; failures fall to the base handler's behavior.
                        ErpNewRecordResponse newRecordResponse = new ErpNewRecordResponse();
                        newRecordResponse.setResult(ErpId.erpIdWithData(mRecordId));
                        createHandler.onSuccess(newRecordResponse);
                    }
                });
            }

            @Override
            public void refreshRecordId(ErpId recordId) {
                mRecordId = recordId;
            }

            @Override
            public boolean isWindow() {
                if (mActionInfo instanceof WindowAction) {
                    String target = ((WindowAction) mActionInfo).getTarget();
                    return ErpAction.ActionTarget.NEW.getValue().equals(target);
                }

                return false;
            }
        };
    }

    /**
     * Builds the context passed to tab actions from the current id, the model name and the context
     * taken from the action info, and returns what createContext produces.
     */
    private Object activeActionContext() {
        Object actionContext = ActionUtil.getContext(mActionInfo);
        ActiveActionContext context = new ActiveActionContext(mRecordId, mResourceModel, actionContext);
        return context.createContext();
    }

    private void refreshTextField(Object data, View view) {
        ViewTextField textField = (ViewTextField) view;
        textField.setValue(data);
    }

    private void refreshDateField(Object data, View view, ErpFieldType fieldType) {
        // Date and date-time values are converted for display according to their exact type before
        // they are set.
        data = ValueHelper.applyDateTimeTranslation(getActivity(), data, fieldType);
        ViewTextField textField = (ViewTextField) view;
        textField.setValue(data);
    }

    private void refreshBinaryField(Object data, View view) {
        // Binary data is set only when the view is a BinaryFieldView, together with the model and
        // id; other views are left unchanged.
        if (view instanceof BinaryFieldView) {
            ((BinaryFieldView) view).setData(data, mResourceModel, mRecordId);
        }
    }

    private void refreshBooleanField(Object data, View view) {
        // The toggle is looked up inside the field view. Any value that is not a Boolean shows as
        // unchecked; for example, the string "true" leaves it off.
        ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.btn_toggle);
        boolean isChecked = false;
        if (data instanceof Boolean) {
            isChecked = (boolean) data;
        }
        toggleButton.setChecked(isChecked);
    }

    private void refreshSelectionField(Object data, View view) {
        ViewSelectionField viewSelectionField = (ViewSelectionField) view;
        // Selection values are set along with the model, id and whole current record, so the field
        // can resolve its display against them.
        viewSelectionField.setValue(mResourceModel, mRecordId, data, getModel());
    }

    private void refreshReferenceField(Object data, View view) {
        ViewReferenceField viewReferenceField = (ViewReferenceField) view;

        // The action info is set before the value, so the field has it when the value is applied.
        viewReferenceField.setActionInfo(mActionInfo);

        viewReferenceField.setValue(data);
    }

    /**
     * Never returns null. Before a record exists it returns a new empty ErpRecord on each call, so
     * anything written to that object is not kept.
     */
    @Override
    public ErpRecord getModel() {
        return mContentData == null ? new ErpRecord() : mContentData;
    }

    @Override
    public ErpRecord getParentModel() {
        // A form's parent model is its own record.
        return getModel();
    }

    private void refreshRelationField(Object data, View view, ErpField erpField) {
        switch (erpField.getFieldType()) {
            case ONE_2_MANY:
            case MANY_2_MANY:
                // To-many views receive the activity, the whole record and the action info before
                // their data. To-one views get this fragment as their model provider, so they can
                // read the current record through getModel later.
                RelationFieldToMany relationFieldToMany = (RelationFieldToMany) view;
                relationFieldToMany.setActivity(getActivity());
                relationFieldToMany.setErpRecord(mContentData);
                relationFieldToMany.setActionInfo(mActionInfo);
                relationFieldToMany.setData(data, mResourceModel);
                break;
            case MANY_2_ONE:
            case ONE_2_ONE:
                RelationFieldToOne relationFieldToOne = (RelationFieldToOne) view;
                relationFieldToOne.setModelProvider(this);
                relationFieldToOne.setActionInfo(mActionInfo);
                relationFieldToOne.loadModel(mResourceModel, mRecordId, data, getModel());
                break;

        }
    }


    /**
     * Only a completed load is stored. A placeholder that holds only the id is saved as null,
     * which makes onActivityCreated fetch again after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The whole loaded record is saved, so recreation after a configuration change can skip
        // reloading.
        outState.putSerializable(EXTRA_CONTENT_DATA, mLoadComplete.get() ? mContentData : null);
    }


    /**
     * If no record is held, seeds one with the id, marks the load incomplete and posts a refresh
     * so placeholder views show. It then starts the loading view and requests every defined field.
     * A record that is already held stays on screen while the fetch runs.
     */
    private void loadData() {
        if (mContentData == null) {
            mContentData = new ErpRecord();
            mContentData.put("id", mRecordId.getData());
            mLoadComplete.set(false);
            mHandler.sendEmptyMessage(HANDLER_RELOAD_CONTENT);
        }

        mLoadingView.startLoading();
        Set<String> fields = getFormBuilder().getFieldDefinitions().keySet();

        ErpService.getInstance().getDataService().loadFormData(mResourceModel, mRecordId, fields,
                new JsonResponseHandler<FormDataResponse>() {

                    @Override
                    public void onSuccess(FormDataResponse response) {
                        // A null or empty result stops the loading view with true, as the failure
                        // paths do. The current record and mLoadComplete are left unchanged.
                        if (response.getResult() == null || response.getResult().isEmpty()) {
                            mLoadingView.stopLoading(true);
                            return;
                        }
                        mLoadingView.stopLoading(false);
                        mLoadComplete.set(true);
                        // Only the first row of the result becomes the record. The id is put again
                        // so the record always carries the id this fragment holds.
                        mContentData = new ErpRecord(response.getResult().get(0));
                        mContentData.put("id", mRecordId.getData());
                        mHandler.sendEmptyMessage(HANDLER_RELOAD_CONTENT);

                    }


                    @Override
                    public void onFailure(Throwable error, String errorMessage) {
                        super.onFailure(error, errorMessage);
                        mLoadingView.stopLoading(true);
                    }

                    @Override
                    public void onFail(ErpBaseResponse response) {
                        super.onFail(response);
                        mLoadingView.stopLoading(true);
                    }

                    @Override
                    public void publishProgress(float progress) {
                        // Progress updates go straight to the loading view, formatted with the
                        // loading progress string.
                        mLoadingView.setProgress(R.string.progress_loading_format, progress);
                    }
                });
    }

    /**
     * When this fragment owns the screen menu, existing items are cleared and the full form menu
     * is inflated. Otherwise the context menu is added to whatever items the host already has.
     * Toolbar groups are appended in both cases.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean hasOptionsMenu = getArguments().getBoolean(EXTRA_HAS_OPTIONS_MENU);

        if (hasOptionsMenu) {
            menu.clear();
        }

        int menuResId = hasOptionsMenu ? R.menu.form_menu : R.menu.form_context_menu;
        inflater.inflate(menuResId, menu);

        mToolbar.addGroupsToMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The sub-actions are looked up by the clicked item's id before the switch. Only the
        // print, more and attachment cases use them.
        @SuppressWarnings("unchecked")
        final ArrayList<BaseAction> subActions = (ArrayList) mToolbar.getSubMenuItems().get(item.getItemId());

        switch (item.getItemId()) {
            case R.id.id_action_create_record:
                createRecord();
                break;
            case R.id.id_action_edit:
                // The editor receives the current record, the builder and the pager's current page
                // index. A REQUEST_CODE_EDIT result of RESULT_SUCCESS reloads the record in
                // onActivityResult.
                ActiveActionContext context = new ActiveActionContext(null, null, mActionInfo);
                AnalyticsUtil.shared().logEvent("BEHAVIOR", "Edit Record", "Form view/Edit:" + mResourceModel);
                ViewActionUtil.editModel(getActivity(), false, mRecordId, mResourceModel, context, mContentData, getParentModel(), getFormBuilder(), mViewPager.getCurrentItem());
                break;
            case R.id.id_action_delete:
                AnalyticsUtil.shared().logEvent("BEHAVIOR", "Delete Record", "Form view/Delete ask");
                // Once the delete is confirmed, the callback reports RESULT_DELETE_SUCCESS through
                // notifyTargetFragment.
                ViewActionUtil.showDeleteModelDialog(getActivity(), mRecordId, mResourceModel,
                        new ViewActionUtil.ViewActionCallback() {
                            @Override
                            public void execute() {
                                notifyTargetFragment(FormViewFragment.RESULT_DELETE_SUCCESS);
                            }
                        });
                break;
            case R.id.id_action_share:
                // The deep link is built asynchronously and arrives in onPostExecute, where the
                // share chooser opens. This case returns false rather than true.
                new ShareTask(mRecordId, mResourceModel, mActionInfo, getActivity(), getModel()) {
                    @Override
                    protected void onPostExecute(final String deepLink) {
                        Log.i("mERP", "deepLink = " + deepLink);
                        onShare(deepLink);
                    }
                }.execute();
                return false;
            case R.id.toolbar_id_print:
                mToolbar.showToolbarSubMenu(getActivity(), ToolbarGroup.PRINT, subActions, mRecordId, getModel());
                break;
            case R.id.toolbar_id_more:
                mToolbar.showToolbarSubMenu(getActivity(), ToolbarGroup.MORE, subActions, mRecordId, getModel());
                break;
            case R.id.toolbar_id_attachment:
                mToolbar.showToolbarSubMenu(getActivity(), ToolbarGroup.ATTACHMENT, subActions, mRecordId, getModel());
                break;
            default:
                return false;
        }
        return true;
    }

    private void onShare(final String deepLink) {
        // The order of these two items matters: index 0 sends an email and index 1 copies to the
        // clipboard, matching the switch below.
        final CharSequence[] items = {getString(R.string.share_via_email), getString(R.string.copy_to_clipboard)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.share_chooser));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        sendEmail(deepLink);
                        break;
                    case 1:
                        copyToClipboard(deepLink);
                        break;
                }
            }
        });
        builder.show();
    }

    private void copyToClipboard(final String deepLink) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip gets an empty label and holds the link as plain text.
        ClipData clip = ClipData.newPlainText("", deepLink);
        clipboard.setPrimaryClip(clip);
    }

    private void sendEmail(final String deepLink) {
        // The link is sent as an HTML anchor in the text extra, and the message/rfc822 type offers
        // mail apps. If no app can handle the intent, a toast is shown instead of letting the
        // exception escape.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("<a href=\"" + deepLink + "\">" + deepLink + "</a>"));
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when detached. Otherwise it opens the editor with an empty record and no action
     * context, started from the activity, so the result is delivered to the activity.
     */
    private void createRecord() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        FormViewBuilder formViewBuilder = getFormBuilder();
        Intent intent = EditModelActivity.newInstance(activity, new ErpRecord(), mResourceModel, formViewBuilder, null, false);
        activity.startActivityForResult(intent, EditModelActivity.REQUEST_CODE_CREATE_MODEL);
    }

    /**
     * An action counts as enabled unless the template's arch attributes map its name to false. An
     * empty map, or a map without that key, enables it; for example, a map holding only that
     * action set to true also enables it.
     */
    protected boolean isActionEnabled(ViewAction viewAction) {

        FormViewBuilder formViewBuilder = getFormBuilder();
        Map<String, Boolean> archAttrs = formViewBuilder.getTemplate().getArchAttrs();

        return ValueHelper.isEmpty(archAttrs) || !archAttrs.containsKey(viewAction.getAction())
                || archAttrs.get(viewAction.getAction());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Edit and delete stay disabled until the loaded record exists. All three record actions are
        // hidden in read-only mode.
        boolean isContentLoaded = mContentData != null && mLoadComplete.get();

        // Only the create, delete and edit items are changed; every other item keeps its state.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            switch (item.getItemId()) {
                case R.id.id_action_create_record:
                    item.setVisible(isActionEnabled(ViewAction.CREATE) && !mIsReadOnly);
                    break;
                case R.id.id_action_delete:
                    item.setEnabled(isContentLoaded);
                    item.setVisible(isActionEnabled(ViewAction.DELETE) && !mIsReadOnly);
                    break;
                case R.id.id_action_edit:
                    item.setEnabled(isContentLoaded);
                    item.setVisible(isActionEnabled(ViewAction.EDIT) && !mIsReadOnly);
                    break;
            }
        }
    }


    /**
     * Inside a parent fragment, the result goes straight to the parent's onActivityResult with
     * REQUEST_CODE_DELETE_MODEL. Otherwise the hosting activity receives the result code and
     * finishes.
     */
    private void notifyTargetFragment(int resultCode) {
        Fragment targetFragment = getParentFragment();
        if (targetFragment != null) {
            targetFragment.onActivityResult(REQUEST_CODE_DELETE_MODEL, resultCode, null);
        } else {
            getActivity().setResult(resultCode);
            getActivity().finish();
        }
    }

    /**
     * Request code 401, and an edit that ends with RESULT_SUCCESS, both clear the record and fetch
     * it again. Clearing first makes loadData show placeholders and reset mLoadComplete. Any other
     * result, including an edit without success, leaves the form as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 401) {
            mContentData = null;
            loadData();
        } else if (requestCode == EditModelActivity.REQUEST_CODE_EDIT) {
            switch (resultCode) {
                case EditModelActivity.RESULT_SUCCESS:
                    mContentData = null;
                    loadData();
                    break;
            }
        }
    }

}
