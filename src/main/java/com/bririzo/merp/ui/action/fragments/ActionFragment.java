/*
 * Hosts one ERP action screen and swaps a list or form child fragment into R.id.id_action_content,
 * keeping the search filter state shared by both. The flow runs newInstance arguments, then
 * onCreate, then onViewStateRestored, which on a first start calls initBuilder. initBuilder loads
 * the search dataset definition and the custom filters, builds a SearchViewBuilder, applies
 * default filters and only then calls selectContentView. The active filter group is changed by the
 * filter dialog (filterSelected), the quick-search callback and selectContentView. The child is
 * told to reloadContent after a change. Back presses go first to the child, then to the child back
 * stack, then optionally to the home activity.
 */
package com.bririzo.merp.ui.action.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.ActiveActionContext;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.action.ClientActionType;
import com.bririzo.merp.model.action.client.ClientAction;
import com.bririzo.merp.model.action.window.WindowAction;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpAction;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.remote.v8.ErpV8DataService;
import com.bririzo.merp.ui.ErpBaseActivity;
import com.bririzo.merp.ui.action.fragments.impl.FormViewDatasetFragment;
import com.bririzo.merp.ui.action.fragments.impl.TreeViewDatasetFragment;
import com.bririzo.merp.ui.mail.fragments.MailThreadFragment;
import com.bririzo.merp.ui.util.BackListenerFragment;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.components.CustomSearchView;
import com.bririzo.merp.ui.util.components.ViewFilterDialogFragment;
import com.bririzo.merp.ui.util.search.SearchViewBuilder;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.Config;
import com.bririzo.merp.util.ValueHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ActionFragment extends BaseFragment implements BackListenerFragment, ViewFilterDialogFragment.FilterSelectListener {

    public static final String EXTRA_ACTION_INFO = "EXTRA_ACTION_INFO";
    public static final String EXTRA_CONTENT_VIEW = "EXTRA_CONTENT_VIEW";
    public static final String EXTRA_ACTIVE_MODEL = "EXTRA_ACTIVE_MODEL";
    public static final String EXTRA_BACK_TO_HOME = "ActionFragment.EXTRA_BACK_TO_HOME";
    public static final String EXTRA_ACTIVE_FILTER = "ActionFragment.EXTRA_ACTIVE_FILTER";
    public static final String STATE_ACTIVE_VIEW_TYPE = "ActionFragment.STATE_ACTIVE_VIEW_TYPE";
    private static final String EXTRA_VIEW_BUILDER = "EXTRA_VIEW_BUILDER";
    private static final String STATE_FILTER = "State.STATE_FILTER";
    public static final int CONTENT_ID = R.id.id_action_fragment;

   /**
    * Action being displayed, read from the arguments in onCreate and, if still null, lazily in
    * getActionInfo; most methods here dereference it without a null check.
    */
   private ErpAction mActionInfo;

    private ViewType mDefaultContentView;
    /**
     * View type currently shown, set by selectContentView and restored from saved state;
     * onPrepareOptionsMenu hides the menu item of this type.
     */
    private ViewType mActiveViewType;
    private ErpId mActiveModel;

    private SearchViewBuilder mSearchViewBuilder;
    /**
     * Starts as an empty group so filterSelected can add blocks before any filter was set; it can
     * be replaced by setActiveFilter or by saved state.
     */
    private SearchViewBuilder.FilterGroup mActiveFilterGroup = new SearchViewBuilder.FilterGroup();
    /**
     * Lazily built cache of the action's supported views, keyed by type; built once per instance
     * by getAvailableViewTypes.
     */
    private HashMap<ViewType, ErpIdPair> mAvailableViewTypes;

    /**
     * Most recently created content child; onCreateOptionsMenu checks its type to choose the
     * search model.
     */
    private ContentViewFragment fragment;


    /**
     * Returns true when the action was executed here (window or client action), false for any
     * other client action type so the caller can handle it. Window actions run with an empty
     * record and a fresh context.
     */
    public static boolean displayAsNestedFragment(ErpBaseActivity activity, BaseAction action) {
        ClientActionType type = action.getClientActionType();
        switch (type) {
            case WINDOW: {
                WindowAction windowAction = (WindowAction) action;
                windowAction.execute(activity, activity.getSupportFragmentManager(), new ErpRecord(), null, new ActiveActionContext());
                return true;
            } case CLIENT: {
                ClientAction clientAction = (ClientAction) action;
                clientAction.execute(activity, activity.getSupportFragmentManager());
                return true;
            }
        }
        return false;
    }

    /**
     * Packs the arguments read later in onCreate and selectContentView. A null or UNDEFINED view
     * becomes TREE, a null model becomes an ErpId built from -1, and the filter key is written
     * only when a filter is given.
     */
    public static ActionFragment newInstance(ErpAction act, ViewType view, ErpId activeModel, boolean backToHome, SearchViewBuilder.FilterGroup filter) {
        ActionFragment fragment = new ActionFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_ACTION_INFO, act);
        if (view == null || view == ViewType.UNDEFINED) {
            bundle.putSerializable(EXTRA_CONTENT_VIEW, ViewType.TREE);
        } else {
            bundle.putSerializable(EXTRA_CONTENT_VIEW, view);
        }
        bundle.putSerializable(EXTRA_ACTIVE_MODEL, activeModel == null ? ErpId.erpIdWithData(Long.valueOf(-1L)) : activeModel);
        bundle.putBoolean(EXTRA_BACK_TO_HOME, backToHome);
        if (filter != null) {
            bundle.putSerializable(EXTRA_ACTIVE_FILTER, filter);
        }


        fragment.setArguments(bundle);
        return fragment;
    }

    private boolean isBackToHome() {
        return getArguments().getBoolean(EXTRA_BACK_TO_HOME, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mActionInfo = (ErpAction) getArguments().getSerializable(EXTRA_ACTION_INFO);
        mDefaultContentView = (ViewType) getArguments().getSerializable(EXTRA_CONTENT_VIEW);
        mActiveModel = (ErpId) getArguments().getSerializable(EXTRA_ACTIVE_MODEL);

    }

    /**
     * Only replaces the id held here; a form already created keeps the id it was built with until
     * selectContentView builds a new one.
     */
    public void setActiveModel(ErpId activeModel){
        mActiveModel = activeModel;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Restore the active filter and search builder of a recreated fragment

        if (savedInstanceState != null) {
            mActiveFilterGroup = (SearchViewBuilder.FilterGroup) savedInstanceState.getSerializable(STATE_FILTER);
            mSearchViewBuilder = (SearchViewBuilder) savedInstanceState.getSerializable(EXTRA_VIEW_BUILDER);
        }

        actionBarSetup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_action_view, container, false);
    }

    private void actionBarSetup() {
        mActivity.setActionBarTitle(mActionInfo.getName());
    }

    /**
     * New-window targets register the activity's close receiver on each resume so that window can
     * be closed by broadcast.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mActionInfo instanceof WindowAction) {
            if (ErpAction.ActionTarget.NEW.getValue().equals(mActionInfo.getTarget())) {
                BroadcastUtil.registerCloseNewWindowReceiver(mActivity, mActivity.getCloseReceiver());
            }
        }
    }

    /**
     * The view type, builder and filter group are saved because each is rebuilt only on a first
     * start; the child fragment itself is restored by the child FragmentManager.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(STATE_ACTIVE_VIEW_TYPE, mActiveViewType);
        outState.putSerializable(EXTRA_VIEW_BUILDER, mSearchViewBuilder);
        outState.putSerializable(STATE_FILTER, mActiveFilterGroup);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        restoreState(savedInstanceState);
    }

    /**
     * With saved state only the view type is restored, and only if not already set, since the
     * child fragment comes back on its own. On a first start the view is picked: the argument view
     * unless UNDEFINED, else any available type (HashMap order, so not the action's list order),
     * else TREE. initBuilder then loads search data before showing it.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (mActiveViewType == null) {
                mActiveViewType = (ViewType) savedInstanceState.getSerializable(STATE_ACTIVE_VIEW_TYPE);
            }
        }  else {
            HashMap<ViewType, ErpIdPair> availableViews = getAvailableViewTypes();

            ViewType viewType = mDefaultContentView != ViewType.UNDEFINED ?
                    mDefaultContentView : availableViews.keySet().size() > 0 ?
                    availableViews.keySet().iterator().next() : ViewType.TREE;
            initBuilder(viewType);
        }
    }

    /**
     * Each view pair's value is parsed into a ViewType; unknown or disabled types are logged and
     * skipped. If two pairs parse to the same type, the later pair replaces the earlier one in the
     * map.
     */
    private HashMap<ViewType, ErpIdPair> getAvailableViewTypes() {
        if (mAvailableViewTypes == null) {
            List<ErpIdPair> viewPairs = mActionInfo.getViews();
            mAvailableViewTypes = new HashMap<>();

            for (ErpIdPair pair : viewPairs) {
                ViewType type = ViewType.getType(pair.getValue());
                if (type != null && type.isEnabledAsView()) {
                    mAvailableViewTypes.put(type, pair);
                }
                else {
                    Log.e("mERP", "Unsupported view type: " + pair.getValue() + " with action: " + pair.getKey());
                }
            }
        }
        return mAvailableViewTypes;
    }



    public void selectContentView(ViewType type){
        selectContentView(type, false);
    }


    /**
     * LIST and TREE both map to the tree fragment; FORM and every other type get a form fragment
     * for mActiveModel. For a non-NEW target, any filter in the arguments replaces the current
     * group each time this runs.
     */
    public void selectContentView(ViewType type, boolean addToBackStack){
        mActiveViewType = type;

        ErpAction actInfo = mActionInfo;
        String resourceModel = actInfo.getResourceModel();
        Object actionContext = actInfo.getContext();

        switch (type) {
            case LIST:
            case TREE: {
                fragment = TreeViewDatasetFragment.newInstance(resourceModel, actInfo, getAvailableViewTypes(), R.id.id_action_content, (Serializable) actionContext);
                break;
            }
            //FORM goes here
            default: {
                fragment= FormViewDatasetFragment.newInstance(resourceModel, mActiveModel, actInfo, getAvailableViewTypes(), R.id.id_action_content, (Serializable) actionContext);
                break;
            }
        }


        if (fragment != null) {
            // A NEW target opens the child in create mode and skips the argument filter.
            if (ErpAction.ActionTarget.NEW.getValue().equals(actInfo.getTarget())) {
                fragment.createNewModelTarget(true);
            } else {
                SearchViewBuilder.FilterGroup filter = (SearchViewBuilder.FilterGroup) getArguments().getSerializable(EXTRA_ACTIVE_FILTER);
                if (filter != null) {
                    setActiveFilter(filter);
                }
            }
            FragmentManager manager = getChildFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // The fixed tag is how onBackPressed finds the child again.
            transaction.replace(R.id.id_action_content, fragment, "com.bririzo.merp.ui.util.BackListenerFragment#TAG_BACK_LISTENER");
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            // commitAllowingStateLoss lets the swap run even after onSaveInstanceState, as can
            // happen when this is reached from the initBuilder callback; such a transaction may
            // not survive recreation.
            transaction.commitAllowingStateLoss();
        }
        // Rebuilds the menu so onPrepareOptionsMenu can hide the item for the new active type.
        mActivity.supportInvalidateOptionsMenu();
    }


    /**
     * A filter counts as active only if the block with its block id already contains it; a null
     * group or null filter returns false.
     */
    public boolean isFilterActive(SearchViewBuilder.Filter filter) {
        if (mActiveFilterGroup != null && filter != null) {

            SearchViewBuilder.FilterBlock block = mActiveFilterGroup.getBlock(filter.getBlockId());
            return block != null && block.getFilters().contains(filter);



        }
        return false;
    }

    @Override
    public void filterSelected (SearchViewBuilder.Filter filter, boolean save) {
        if (filter == null) {
            return;
        }
        SearchViewBuilder.FilterBlock block = null;
        if (filter.getBlockId() < 0) {
            for (SearchViewBuilder.FilterBlock b : mActiveFilterGroup.getBlocks()) {
                if (b.getFilters().contains(filter)) {
                    block = b;
                    break;
                }
            }
        } else {
            block = mActiveFilterGroup.getBlock(filter.getBlockId());
        }
        if (block != null) {
            if (block.getFilters().contains(filter)) {
                block.getFilters().remove(filter);
            } else {
                block.getFilters().add(filter);
            }
        } else {
            block = new SearchViewBuilder.FilterBlock(filter.getBlockId());
            block.addFilter(filter);
            mActiveFilterGroup.addBlock(block);
        }
        // Only a ContentViewFragment child can reload; a null argument is passed through
        // unchanged.
        if (!save) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.id_action_content);

            if (fragment != null && fragment instanceof ContentViewFragment) {
                ((ContentViewFragment) fragment).reloadContent(null);
            }
        }

    }

    /**
     * When no builder exists yet (first start, or none saved), this chains two loads before
     * showing anything: first the search dataset definition, then the custom filter records. The
     * builder is built from both, and each default filter not yet active is applied without
     * reload. Only after that is targetCV shown. With a builder already present the view is shown
     * at once.
     */
    public void initBuilder(final ViewType targetCV){
        final SearchViewBuilder builder = getSearchViewBuilder();
        if (builder == null) {


            ErpAction actInfo = (ErpAction) getActionInfo();
            ErpIdPair searchView = actInfo != null ? actInfo.getSearchView() : null;
            // An action without a search view falls back to a pair with a null key and the SEARCH
            // view name.
            if (searchView == null) {
                //try to load default dataset
                searchView = new ErpIdPair(null, ViewType.SEARCH.getName());
            }

            CacheDataHelper.getInstance().loadDatasetDefinition(getActivity(), getResourceModel(), searchView.getKey(), ViewType.SEARCH.getName(), null, new CacheDataHelper.DatasetLoadListener() {
                @Override
                public void datasetLoaded(final ErpDataset searchDS, HashMap<String, ErpField> fields) {
                    JsonResponseHandler customFilterResponseHandler = new JsonResponseHandler<ErpGenericResponse<ArrayList<ErpRecord>>>() {
                        @Override
                        public void onSuccess(ErpGenericResponse<ArrayList<ErpRecord>> resultObj) {
                            // The response may arrive after this fragment is detached, when
                            // getActivity and the child manager are unusable, so it is dropped.
                            if (!isAdded()) return;
                            ArrayList<ErpRecord> customFilters = resultObj.result;
                            setSearchViewBuilder(SearchViewBuilder.builderFromTemplate(getActivity(), searchDS, customFilters));
                            List<SearchViewBuilder.Filter> defaultFilters = ValueHelper.getDefaultFilters(getActionInfo(), getSearchViewBuilder());
                            for (SearchViewBuilder.Filter filter : defaultFilters) {
                                if (!isFilterActive(filter)) {
                                    filterSelected(filter,true);
                                }
                            }
                            selectContentView(targetCV);
                        }
                    };
                    ErpDataService dataService = ErpService.getInstance().getDataService();



                    // The V8 service variant also takes the action id when loading custom filters;
                    // other services load them by model only.
                    if(dataService instanceof ErpV8DataService){

                        ErpId actionId = getActionInfo().id;

                        ((ErpV8DataService) dataService).loadCustomFilters(getResourceModel(),actionId,customFilterResponseHandler);
                    }else{

                        dataService.loadCustomFilters(getResourceModel(), customFilterResponseHandler);
                    }
                }
            });





        }else{
            selectContentView(targetCV);
        }

    }


    /**
     * Lazily re-reads the action from the arguments if onCreate has not set it yet.
     */
    public BaseAction getActionInfo(){
        if (mActionInfo == null) {
            mActionInfo = (ErpAction) getArguments().getSerializable(EXTRA_ACTION_INFO);
        }
        return mActionInfo;
    }
    public SearchViewBuilder.FilterGroup getActiveFilter(){
        return mActiveFilterGroup;
    }

    public void setActiveFilter(SearchViewBuilder.FilterGroup filter) {
        mActiveFilterGroup = filter;
    }

    @Override
    public boolean onBackPressed() {
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentByTag("com.bririzo.merp.ui.util.BackListenerFragment#TAG_BACK_LISTENER");
            if (fragment != null && fragment instanceof BackListenerFragment) {
            if (((BackListenerFragment) fragment).onBackPressed()) {
                return true;
            }
        }
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        } else if(isBackToHome()) {
            startActivity(new Intent(mActivity, Config.HOME_ACTIVITY));
            mActivity.finish();
            return true;
        }
        return false;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing drops items already in the menu so only action_view_modes items remain.
        menu.clear();
        inflater.inflate(R.menu.action_view_modes, menu);


        ErpAction actionInfo = mActionInfo;
        String resourceModel = actionInfo.getResourceModel();

        Object actionContext = actionInfo.getContext();
        Object actionDomain = actionInfo.getDomain();


        MenuItem searchItem = menu.findItem(R.id.id_quick_search);

        CustomSearchView searchView = (CustomSearchView)MenuItemCompat.getActionView(searchItem);
        searchView.setActionContext(actionContext);
        searchView.setActionDomain(actionDomain);
        searchView.setMenuItem(searchItem);

        // A mail thread child searches partners ("res.partner") instead of the action's model.
        if(fragment!=null && fragment instanceof MailThreadFragment){
            searchView.setResourceModel("res.partner");
        }else{

            searchView.setResourceModel(resourceModel);
        }



        searchView.setSearchCallback(new CustomSearchView.SearchCallback() {
            @Override
            public void applyFilter(SearchViewBuilder.Filter filter) {
                // The callback can fire after detach, when the child manager must not be used.
                if (!isAdded()) return;

                Fragment fragment = getChildFragmentManager().findFragmentById(R.id.id_action_content);
                if (fragment instanceof ContentViewFragment) {


                    ContentViewFragment contentView = (ContentViewFragment) fragment;

                    SearchViewBuilder.FilterGroup fg = getActiveFilter();
                    // Creates a group if none exists so the quick-search filter always has a group
                    // to join.
                    if (fg == null) fg = new SearchViewBuilder.FilterGroup();

                    fg.addFilter(filter);

                    setActiveFilter(fg);

                    contentView.reloadContent(null);
                }
                mActivity.hideKeyboard(null);
            }

            @Override
            public SearchViewBuilder getBuilder() {
                // Returns the field at call time, so a builder loaded after the menu was built is
                // still seen.
                return mSearchViewBuilder;
            }
        });

    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // For each menu item, the item for the active type is hidden and the items of other
        // available types are shown. Items matching no available type keep their inflated
        // visibility, and an empty map leaves the menu untouched.
        Set<ViewType> availableViews = getAvailableViewTypes().keySet();
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            for (ViewType type: availableViews) {
                //Hides the active view's action and shows the actions of other available views
                if (mActiveViewType != null && item.getItemId() == mActiveViewType.getAction()){
                    item.setVisible(false);
                    break;
                }
                if (item.getItemId() == type.getAction()){
                    item.setVisible(true);
                    break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded to the content child so it receives results of activities it
        // started.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.id_action_content);

       if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Only FORM and LIST actions switch views here; both replace the child without a
        // back-stack entry.
        ViewType viewType = null;
        if (itemId == ViewType.FORM.getAction()) {
            viewType = ViewType.FORM;
        } else if (itemId == ViewType.LIST.getAction()) {
            viewType = ViewType.LIST;
        }

        if (viewType != null){
            selectContentView(viewType);
            return true;
        } else if (itemId == android.R.id.home) {
            mActivity.finish();
            return true;
        } else if (itemId == R.id.id_action_filters) {
            // With no builder yet (custom filters not loaded or failed), the tap is consumed and
            // an analytics event is logged instead of opening the dialog.
            if(mSearchViewBuilder == null) {
                AnalyticsUtil.shared().logEvent("UNHANDLED_API", "Empty SearchViewBuilder", getClass().getName());
                return true;
            }
            ViewFilterDialogFragment dialogFragment = ViewFilterDialogFragment.newInstance(mSearchViewBuilder, mActiveFilterGroup);
            // The dialog reports choices back through filterSelected.
            dialogFragment.setListener(this);
            dialogFragment.show(getFragmentManager(), "ViewFilterDialogFragment.FRAGMENT_TAG");
            return true;
        }
        return false;
    }

    public void setSearchViewBuilder(SearchViewBuilder builder) {
        mSearchViewBuilder = builder;
    }
    public SearchViewBuilder getSearchViewBuilder(){
        return this.mSearchViewBuilder;
    }

    public String getResourceModel(){
        return mActionInfo.getResourceModel();
    }



}
