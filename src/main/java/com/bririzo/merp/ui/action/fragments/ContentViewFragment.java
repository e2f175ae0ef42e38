/*
 * Base class for fragments that show a model's records for an action; subclasses supply the view
 * builder type T, the arch attributes and the reload logic. Action, model, view and context are
 * read from the fragment arguments. createFilteredContextAndDomain merges the parent action
 * fragment's active filters with the action's own domain and context into the query that
 * subclasses use. The class also opens create forms in EditModelActivity, shows newly saved
 * records, and keeps a refresh receiver registered while started. If the arguments ask for it,
 * contentReloaded opens a create form once, after the first reload, and then finishes the host
 * activity.
 */
package com.bririzo.merp.ui.action.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.ActionUtil;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.action.ClientActionType;
import com.bririzo.merp.model.action.client.ClientAction;
import com.bririzo.merp.model.action.window.WindowAction;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpAction;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.EditModelActivity;
import com.bririzo.merp.ui.action.ViewModelActivity;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.components.ViewFilterDialogFragment;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.ui.util.search.SearchViewBuilder;
import com.bririzo.merp.ui.util.tree.TreeViewBuilder;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ContentViewFragment<T extends Serializable> extends BaseFragment {
    protected BaseAction mActionInfo;
    protected HashMap<String, ErpField> mModelFields;
    /**
     * Set from getActionFragment in onViewCreated or through setActionFragment; it provides the
     * active filters and is the listener for the filter dialog.
     */
    protected ActionFragment mParentFragment;

    /**
     * Built by subclasses; saved in and restored from instance state together with mDataset and
     * mModelFields.
     */
    protected T mViewBuilder;
    protected ErpDataset mDataset;
    protected Activity mActivity;

    private SearchViewBuilder.FilterGroup mActiveFilterGroup = new SearchViewBuilder.FilterGroup();

    protected static final String EXTRA_ACTION_INFO = "EXTRA_ACTION_INFO";
    protected static final String EXTRA_RES_MODEL = "EXTRA_RES_MODEL";
    protected static final String EXTRA_VIEW_ID = "EXTRA_VIEW_ID";
    protected static final String EXTRA_VIEW = "EXTRA_VIEW";
    protected static final String EXTRA_ACTION_CONTEXT = "EXTRA_ACTION_CONTEXT";
    protected static final String EXTRA_VIEW_ATTRIBUTES = "EXTRA_VIEW_ATTRIBUTES";
    private static final String EXTRA_SHOULD_OPEN_TARGET_NEW = "ContentViewFragment.EXTRA_SHOULD_OPEN_TARGET_NEW";

    //indicate whether the target new action has been opened or not
    private boolean mCreateNewModelByTargetOpened = false;



    private BroadcastReceiver refreshReceiver;

    private static final String STATE_NEW_TARGET_OPENED = "ContentViewFragment.STATE_NEW_TARGET_OPENED";
    private static final String EXTRA_VIEW_BUILDER = "EXTRA_VIEW_BUILDER";
    private static final String EXTRA_DATASET_RESULT = "EXTRA_DATASET_RESULT";
    private static final String EXTRA_FIELDS_RESULT = "EXTRA_FIELDS_RESULT";
    private static final String STATE_FILTER = "State.STATE_FILTER";


    @Override
    protected String getActionBarTitle() {
        BaseAction actionInfo = getActionInfo();
        // WINDOW and CLIENT actions are cast to ErpAction and ClientAction for their names; any
        // other type falls through to the base title.
        ClientActionType clientActionType = actionInfo.getClientActionType();

        switch(clientActionType) {
            case WINDOW:
                return ((ErpAction) actionInfo).getName();
            case CLIENT:
                return ((ClientAction) actionInfo).getName();
        }

        return super.getActionBarTitle();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cached here so that later lookups of the action fragment do not depend on the fragment
        // still being attached.
        mParentFragment =getActionFragment();

    }

    /**
     * Mark whether a new record should be created once the content is loaded
     * @param shouldOpen true to open the create form
     */
    public void createNewModelTarget(boolean shouldOpen) {
        // Arguments are created when missing so the flag can be set on a fragment built without a
        // bundle.
        Bundle args = getArguments();
        if(args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putBoolean(EXTRA_SHOULD_OPEN_TARGET_NEW, shouldOpen);
    }

    /**
     * True only while the argument flag is set and the form has not yet been opened; it needs
     * arguments to exist.
     */
    protected boolean shouldCreateNewModel() {
        Bundle args = getArguments();
        return args.getBoolean(EXTRA_SHOULD_OPEN_TARGET_NEW) && !mCreateNewModelByTargetOpened;
    }

    public String getResourceModel() {
        return getArguments().getString(EXTRA_RES_MODEL);
    }

    public ErpId getViewId() {
        ErpId viewId = (ErpId) getArguments().getSerializable(EXTRA_VIEW_ID);
        return viewId == null? null : viewId;    }

    public String getViewName() {
        return getArguments().getString(EXTRA_VIEW);
    }

    public Object getActionContext() {
        return getArguments().getSerializable(EXTRA_ACTION_CONTEXT);
    }

    public HashMap<String, ErpField> getModelFields() {
        return mModelFields;
    }

    /**
     * Subclasses return the view's arch attributes keyed by action name; isActionEnabled treats
     * null or empty as allowing every action.
     */
    protected abstract HashMap<String,Boolean> getArchAttrs();

    /**
     * Reload the view content
     * @param reloadCallback
     */
    protected abstract void reloadContent(Runnable reloadCallback);

    /**
     * Read once from the arguments and then cached in the field.
     */
    public BaseAction getActionInfo() {
        if(mActionInfo == null) {
            mActionInfo = (BaseAction) getArguments().getSerializable(EXTRA_ACTION_INFO);
        }

        return mActionInfo;
    }


    /**
     * Build the action context and domain combined with the active filters
     *
     * @return a pair of this current context and domain
     */
    public Pair<Object, ArrayList<Object>> createFilteredContextAndDomain(Object[] domain) {
        // Needs mModelFields to be loaded, since its key set is used to build the filter domains.
        BaseAction actionInfo = getActionInfo();

        Set<String> modelFields = mModelFields.keySet();
        ArrayList<Object> actionDomain = new ArrayList<>();
        Object context = null;
        Object tempDomain = null;

        if (actionInfo != null) {
            context = ActionUtil.getContext(actionInfo);
            tempDomain = ActionUtil.getDomain(actionInfo);
            // The action domain is evaluated with two empty records before it is merged.
            tempDomain = ValueHelper.getDomain(tempDomain, new ErpRecord(), new ErpRecord());
        }

        // merge the active filters into the context and domain
        SearchViewBuilder.FilterGroup actionGroup = this.mParentFragment.getActiveFilter();
        ArrayList<SearchViewBuilder.Filter> filters = new ArrayList<>();
        // Each block's filters are ORed together: a block of three filters adds two '|' markers
        // and then the three filters, which joins them in prefix form, while separate blocks are
        // simply listed one after another.
        for (SearchViewBuilder.FilterBlock fb : actionGroup.getBlocks()) {
            List<SearchViewBuilder.Filter> fbFilters = fb.getFilters();
            for(SearchViewBuilder.Filter f : fbFilters){
                String domainStr = f.domain;
                // Filters without a domain, or whose domain does not mention current_date, are
                // left untouched.
                if(ValueHelper.isEmpty(domainStr)
                        ||!domainStr.contains("current_date")){
                    continue;
                }
                // The shared formatter is locked while formatting today's date; the result is
                // written back into the filter, so later calls see a fixed date and no longer
                // match current_date.
                synchronized (ValueHelper.ERP_SHORT_DATE_FORMAT) {
                    f.domain = domainStr.replace("current_date", "'" + ValueHelper.ERP_SHORT_DATE_FORMAT.format(new Date()) + "'");
                }
            }
            if(fbFilters.size()>1){
                for(int i = 0; i< fbFilters.size()-1; i++){
                    SearchViewBuilder.Filter orFilter = new SearchViewBuilder.Filter();
                    orFilter.domain = "['|']";
                    filters.add(orFilter);
                }
            }
            filters.addAll(fbFilters);
        }
        // With no active filters the action's context is kept as it is; otherwise every filter's
        // context is folded into it through processDomains.
        if(filters.size()!=0){
            List contexts = new ArrayList<>();
            for(SearchViewBuilder.Filter f: filters){
                Collection filterDomain = ValueHelper.domainFieldsFromActionContext(f.domain, modelFields, new ErpRecord(), new ErpRecord(), true);
                actionDomain.addAll(filterDomain);
                contexts.add(f.getContext());
            }
            context = ValueHelper.processDomains(new ErpRecord(), new ErpRecord(), contexts, context);
        }

        // Action domain terms are appended after the filter terms, and only when the evaluated
        // domain is a collection.
        if (tempDomain instanceof Collection) {
            actionDomain.addAll((Collection) tempDomain);
        }

        // prepend the given domain
        if (!ValueHelper.isEmpty(domain)) {
            ArrayList<Object> tmp = new ArrayList<>();
            Collections.addAll(tmp, domain);
            actionDomain.addAll(0, tmp);
        }
        return new Pair<>(context, actionDomain);
    }

    /**
     * Callback which is triggered after view content has been reloaded
     */
    protected void contentReloaded() {
        // Runs once per fragment instance: the flag is set before the form opens, so a later
        // reload cannot start a second create form.
        if(shouldCreateNewModel()) {
            // mark flag to indicate the target action has been opened
            mCreateNewModelByTargetOpened = true;
            createRecord();
            // The host activity is closed right after the create form is started, so the user
            // returns to the new form instead of this list.
            mActivity.finish();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
        if(savedInstanceState != null) {
            // State is restored only when a bundle exists; these keys are written by
            // onSaveInstanceState.
            mViewBuilder = (T) savedInstanceState.getSerializable(EXTRA_VIEW_BUILDER);
            mDataset =  (ErpDataset) savedInstanceState.getSerializable(EXTRA_DATASET_RESULT);
            mModelFields =  (HashMap<String, ErpField>) savedInstanceState.getSerializable(EXTRA_FIELDS_RESULT);
            mActiveFilterGroup = (SearchViewBuilder.FilterGroup) savedInstanceState.getSerializable(STATE_FILTER);
            mCreateNewModelByTargetOpened = savedInstanceState.getBoolean(STATE_NEW_TARGET_OPENED, false);
        }

        // A filter dialog restored from a previous instance would otherwise keep a listener from
        // before recreation, so it is pointed at the current parent action fragment.
        Fragment filterDialogFragment = getFragmentManager().findFragmentByTag("ViewFilterDialogFragment.FRAGMENT_TAG");
        if(filterDialogFragment instanceof ViewFilterDialogFragment) {
            ((ViewFilterDialogFragment) filterDialogFragment).setListener(mParentFragment);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The builder, dataset, fields, filter group and opened flag are saved only on API levels
        // below M.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            outState.putSerializable(EXTRA_VIEW_BUILDER, mViewBuilder);
            outState.putSerializable(EXTRA_DATASET_RESULT, mDataset);

            outState.putSerializable(EXTRA_FIELDS_RESULT, mModelFields);
            outState.putSerializable(STATE_FILTER, mActiveFilterGroup);
            outState.putSerializable(STATE_NEW_TARGET_OPENED, mCreateNewModelByTargetOpened);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.content_view_menu, menu);
    }

    protected HashMap<ViewType, ErpIdPair> getViewAttributes() {
        return (HashMap<ViewType, ErpIdPair>) getArguments().getSerializable(EXTRA_VIEW_ATTRIBUTES);
    }

    /**
     * Check if some action is enabled
     *
     * @param action action to check against
     * @return true if action is enabled otherwise - false
     */
    public boolean isActionEnabled(ViewAction action) {
        // For example, with attributes {"create": false}, CREATE is disabled while EDIT, absent
        // from the map, is enabled.
        HashMap<String, Boolean> archAttrs = getArchAttrs();
        if(archAttrs == null || archAttrs.isEmpty() || !archAttrs.containsKey(action.getAction())) {
            return true;
        } else {
            return archAttrs.get(action.getAction());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            case R.id.id_action_refresh:
                reloadContent(null);
                return true;
            case R.id.id_action_create_record:
                createRecord();
                return true;

            default:
                // Returning false leaves unknown items to the host or to other fragments.
                return false;

        }
    }
    /**
     * Called with a result from the edit screen: the create-once-more extra opens another blank
     * form, otherwise the saved record is shown; a null intent does nothing.
     */
    protected void createOnceMore(Intent data){
        if(data == null){
            return;
        }
        boolean createRecordFlag = data.getBooleanExtra("EXTRA_CREATE_ONCE_MORE", false);
        if(createRecordFlag){
            createRecord();
        }else{
            displayNewRecord(data);
        }

    }

    public void createRecord() {
       createRecord(getActivity());
    }
    /**
     * Uses the FORM entry from the view attributes, which must be present in the arguments.
     */
    public void createRecord(Activity activity){
        HashMap<ViewType, ErpIdPair> attributes = getViewAttributes();
        ErpIdPair targetView = attributes.get(ViewType.FORM);
        if(targetView == null) {
            // fall back to the default form view
            targetView = new ErpIdPair(null, ViewType.FORM.getName());
        }

        createRecordFromPair(targetView, activity);
    }

    protected void displayNewRecord(Intent data){
        final Context context = getActivity();

        final String resModel = getResourceModel();
        // Only actions that are ErpAction instances and a non-empty new id lead to the record
        // being shown.
        final ErpId newId = (ErpId) data.getSerializableExtra("EditModelActivity.EXTRA_NEW_MODEL_ID");
        if(ValueHelper.isEmpty(newId) || context == null){
            return;
        }
        BaseAction action = getActionInfo();
        if(! (action instanceof ErpAction)){
            return;
        }
        ErpIdPair pair = ((ErpAction) action).getFormPair();
        // The form definition is loaded asynchronously; the view screen is started only once it
        // arrives.
        CacheDataHelper.getInstance().loadDatasetDefinition(context,
                resModel,
                pair.getKey(),
                pair.getValue(),
                null,
                new CacheDataHelper.DatasetLoadListener() {
                    @Override
                    public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> fieldHashMap) {
                        FormViewBuilder formBuilder = FormViewBuilder.builderFromTemplate(dataset);
                        context.startActivity(ViewModelActivity.newInstance(context, newId, resModel, formBuilder, false, action, false));
                    }
                });
    }

    /**
     * Loads the view definition for the pair, builds a form builder and opens EditModelActivity
     * for a result with REQUEST_CODE_CREATE_MODEL; a null activity does nothing.
     */
    protected void createRecordFromPair(final ErpIdPair pair,final Activity activity) {
        if(activity==null){
            return;
        }
        final BaseAction info = getActionInfo();
       // True only for a WindowAction whose target equals the NEW target value; the flag is passed
       // to the edit screen as EXTRA_IS_NEW_WINDOW.
       final boolean isNewWindow = info instanceof WindowAction
                &&ErpAction.ActionTarget.NEW.getValue().equals(((WindowAction) info).getTarget());

        CacheDataHelper.getInstance().loadDatasetDefinition(activity,
                getResourceModel(),
                pair.getKey(),
                pair.getValue(),
                getActionContext(),
                new CacheDataHelper.DatasetLoadListener() {
                    @Override
                    public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> fieldHashMap) {
                        FormViewBuilder formViewBuilder ;
                        // For tree or list definitions the form is derived from the tree builder,
                        // so creating works from a list-only view too.
                        if(ViewType.TREE.getName().equals(pair.getValue()) || ViewType.LIST.getName().equals(pair.getValue())){
                            TreeViewBuilder treeViewBuilder = TreeViewBuilder.builderFromTemplate(dataset);
                            formViewBuilder = FormViewBuilder.builderFromTreeBuilder(treeViewBuilder);
                        }else{
                            formViewBuilder = FormViewBuilder.builderFromTemplate(dataset);
                        }
                        final ErpRecord parentData = new ErpRecord();
                        HashMap<String, Object> values = new HashMap<>();

                        Object context = getActionContext();
                        // Map entries from the action context are copied into the values passed to
                        // the edit screen.
                        if(context instanceof Map){
                            values.putAll((Map<? extends String, ?>) context);
                        }

                        // A WindowAction carrying a resource id edits that existing record, loaded
                        // with every field of the dataset; other actions open a blank form.
                        if(info instanceof WindowAction&&!ValueHelper.isEmpty(((WindowAction) info).getResId())){
                            ErpId id = ((WindowAction) info).getResId();
                            Set<String> modelFields = dataset.getFields().keySet();
                            ErpService.getInstance().getDataService().loadFormData(getResourceModel(), id, modelFields, new JsonResponseHandler<FormDataResponse>() {
                                @Override
                                public void onSuccess(FormDataResponse response) {
                                    // An empty result opens nothing; otherwise only the first
                                    // record returned is used.
                                    if(ValueHelper.isEmpty(response.getResult())){
                                        return;
                                    }
                                    ErpRecord record = response.getResult().get(0);
                                    Intent modelIntent = EditModelActivity.newInstance(activity, record.getId(), getResourceModel(), record, parentData,formViewBuilder, values, true);
                                    modelIntent.putExtra("EXTRA_IS_NEW_WINDOW", isNewWindow);
                                    activity.startActivityForResult(modelIntent, EditModelActivity.REQUEST_CODE_CREATE_MODEL);

                                }
                            }, true);
                        }else {
                            Intent modelIntent = EditModelActivity.newInstance(activity, parentData, getResourceModel(), formViewBuilder, values, true);
                            modelIntent.putExtra("EXTRA_IS_NEW_WINDOW", isNewWindow);
                            activity.startActivityForResult(modelIntent, EditModelActivity.REQUEST_CODE_CREATE_MODEL);
                        }
                    }
                });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register refresh
        refreshReceiver = createRefreshReceiver();
        BroadcastUtil.registerRefreshReceiver(getActivity(), refreshReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        BroadcastUtil.unRegisterReceiver(getActivity(), refreshReceiver);
    }

    private BroadcastReceiver createRefreshReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadContent(null);
            }
        };
    }

    public abstract int getParentContentId();

    /**
     * While attached under an ActionFragment that parent is returned; before attachment, such as
     * right after creation in ClientFragment, only the value given to setActionFragment can be
     * returned.
     */
    public ActionFragment getActionFragment() {
        if(getParentFragment() instanceof ActionFragment){
            return (ActionFragment) getParentFragment();
        }
        return mParentFragment;
    }

    public void setActionFragment(ActionFragment mParentFragment) {
        this.mParentFragment = mParentFragment;
    }
}
