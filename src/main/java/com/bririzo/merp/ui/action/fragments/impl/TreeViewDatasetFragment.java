/*
 * Shows the records of a resource model as a paged list and opens a record's form view when a row
 * is tapped. The dataset definition comes through CacheDataHelper, which sets the superclass
 * fields mDataset, mModelFields and mViewBuilder; loadData reads them, so the definition has to be
 * loaded before data. onActivityCreated, the swipe refresh and activity results all lead into
 * loadTemplate, then loadData. loadData installs a BaseEndlessAdapter that wraps a TreeAdapter and
 * fetches ten records per request from the data service. The views bound in onCreateView must
 * exist before loadData runs, because the response handler changes their visibility.
 */
package com.bririzo.merp.ui.action.fragments.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.commonsware.cwac.adapter.BaseEndlessAdapter;
import com.bririzo.merp.R;
import com.bririzo.merp.model.action.generic.DeleteAction;
import com.bririzo.merp.model.action.generic.EditAction;
import com.bririzo.merp.model.action.generic.GenericMerpAction;
import com.bririzo.merp.model.toolbar.Toolbar;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpAction;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.EditModelActivity;
import com.bririzo.merp.ui.action.adapters.TreeAdapter;
import com.bririzo.merp.ui.action.fragments.ActionFragment;
import com.bririzo.merp.ui.action.fragments.ContentViewFragment;
import com.bririzo.merp.ui.action.fragments.ViewAction;
import com.bririzo.merp.ui.util.AnimationUtil;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.tree.TreeEditMode;
import com.bririzo.merp.ui.util.tree.TreeViewBuilder;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TreeViewDatasetFragment extends ContentViewFragment<TreeViewBuilder> {
    /**
     * Bundle key for the parent content id, written by newInstance and read back by
     * getParentContentId.
     */
    private static final String EXTRA_PARENT_CONTENT = "TreeViewDatasetFragment.EXTRA_PARENT_CONTENT";
    /**
     * onActivityResult reloads the list when this request code returns a successful delete.
     */
    private static final int REQUEST_CODE_DELETE_MODEL = 101;
    /**
     * Item ids given to the toolbar's delete and edit actions.
     */
    private static final int ACTION_DELETE = 2;
    private static final int ACTION_EDIT = 1;

    private ProgressDialog searchDialog;
    protected ErpAction mActionInfo;
    private BaseEndlessAdapter mAdapter;
    private ListView list;
    private View noItemsLabel;
    private TextView helpLabel;
    private View helpLayout;
    private TextView mItemsCountLabel;
    /**
     * Total record count from the last successful page response, used by the scroll hint; it stays
     * 0 until the first response arrives.
     */
    private int mTotalRecords;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Method creates tree view dataset fragment
     *
     * @param moduleName    the name of the resource model
     * @param actionInfo    the information about current action
     * @param viewInfo      the view attributes of the views available for the action
     * @param parentContent the content id the parent fragment
     * @param actionContext The action context where treeView is included
     * @return the new fragment with specified tree view definition
     */
    public static ContentViewFragment newInstance(String moduleName, ErpAction actionInfo, HashMap<ViewType, ErpIdPair> viewInfo,
                                                  int parentContent, Serializable actionContext) {
        Fragment fragment = new TreeViewDatasetFragment();
        Bundle args = new Bundle();

        args.putString("EXTRA_RES_MODEL", moduleName);
        args.putSerializable("EXTRA_VIEW_ATTRIBUTES", viewInfo);
        if (actionInfo != null) {
            args.putSerializable("EXTRA_ACTION_INFO", actionInfo);
        }

        // The LIST view is preferred, then TREE; if neither is present, a pair with no id and the
        // TREE name is used.
        ErpIdPair chosenViewInfo = viewInfo.get(ViewType.LIST);
        if (chosenViewInfo == null && viewInfo.containsKey(ViewType.TREE)) {
            chosenViewInfo = viewInfo.get(ViewType.TREE);
        } else if (chosenViewInfo == null) {
            chosenViewInfo = new ErpIdPair(null, ViewType.TREE.getName());
        }

        // A chosen pair with no usable id always ends up with the TREE view name, even if it came
        // from the LIST entry.
        if (chosenViewInfo.getKey() == null || chosenViewInfo.getKey().isEmptyId()) {
            chosenViewInfo.setValue(ViewType.TREE.getName());
        }
        args.putString("EXTRA_VIEW", chosenViewInfo.getValue());
        // The view id is stored only when present, so readers of EXTRA_VIEW_ID get null otherwise.
        if (chosenViewInfo.getKey() != null)
            args.putSerializable("EXTRA_VIEW_ID", chosenViewInfo.getKey());
        args.putInt(TreeViewDatasetFragment.EXTRA_PARENT_CONTENT, parentContent);
        args.putSerializable("EXTRA_ACTION_CONTEXT", actionContext);

        fragment.setArguments(args);
        return (ContentViewFragment) fragment;
    }

    /**
     * Method loads definition of the ErpDataset
     */
    private void loadTemplate(final Runnable loadListener) {
        // The load is asynchronous; everything that depends on the definition happens inside the
        // callback.
        CacheDataHelper.getInstance()
                .loadDatasetDefinition(mActivity, getResourceModel(), getViewId(), getViewName(), getActionContext(), new CacheDataHelper.DatasetLoadListener() {
                    @Override
                    public void datasetLoaded(ErpDataset result, HashMap<String, ErpField> fieldDefinitions) {
                        mDataset = result;
                        mModelFields = fieldDefinitions;
                        mViewBuilder = TreeViewBuilder.builderFromTemplate(mDataset);
                        // The fragment may already be detached when the callback runs, so the menu
                        // is invalidated only while an activity exists; this lets
                        // onPrepareOptionsMenu see the new definition.
                        FragmentActivity activity = TreeViewDatasetFragment.this.getActivity();
                        if (activity != null) {
                            activity.supportInvalidateOptionsMenu();
                        }
                        // loadListener runs once the new adapter is installed, but the first page
                        // is requested through the adapter and may not have arrived yet.
                        loadData(null);
                        if (loadListener != null) {
                            loadListener.run();
                        }
                    }
                });
    }

    /**
     * Method is used to get information of the currently executed action where specified tree view is used
     *
     * @return the erp action where encapsulated ErpDataset is set as one of the views (Tree / List)
     */
    @Override
    public ErpAction getActionInfo() {
        if (mActionInfo == null) {
            mActionInfo = (ErpAction) getArguments().getSerializable("EXTRA_ACTION_INFO");
        }
        return mActionInfo;
    }

    /**
     * Method reloads the data for the specific tree.
     *
     * @param searchArgs the arguments that should be used during searching.
     */
    private void loadData(final Object[] searchArgs) {
        // Nothing happens until both the field definitions and the builder exist. Each call builds
        // a new adapter, so earlier pages are dropped and paging starts again at offset 0.
        if (mModelFields != null && mViewBuilder != null) {
            Pair<Object, ArrayList<Object>> contextDomainPair = createFilteredContextAndDomain(searchArgs);
            // Only the fields that the tree builder defines are requested from the server.
            Set<String> availableFields = ((TreeViewBuilder) mViewBuilder).getFieldDefinitions().keySet();

            final String resModel = getResourceModel();
            final FragmentActivity activity = getActivity();
            mAdapter = new BaseEndlessAdapter(new TreeAdapter(activity, mViewBuilder, getTreeToolbar()), activity) {

                @Override
                public void executeAsyncDataLoading() {

                    final JsonResponseHandler<ErpDataResponse> handler = new JsonResponseHandler<ErpDataResponse>() {
                        @Override
                        public void onSuccess(ErpDataResponse response) {
                            DialogUtil.hideDialog(searchDialog);
                            ((TreeAdapter) getWrapped()).setPortion(response.getResult().getRecords());
                            // After the page's records go to the wrapped TreeAdapter, the endless
                            // adapter's pending row is replaced with the loaded data.
                            appendCachedData();

                            // More pages are requested while the loaded count is below the
                            // server's total; with a total of 25, a count of 20 keeps appending
                            // and a count of 25 stops it.
                            keepOnAppending = getWrapped().getCount() < response.getResult().getLength();
                            pendingView = null;
                            notifyDataSetChanged();

                            // The list is hidden only when the server reports zero records.
                            boolean hideList = response.getResult().getLength() >= 1 ? false : true;
                            boolean showHelp = !ValueHelper.isEmpty(getActionInfo().getHelp());

                            list.setVisibility(hideList ? View.GONE : View.VISIBLE);
                            // With no records, the help layout shows if the action has help text;
                            // otherwise the no-items label shows. With records, both stay hidden.
                            noItemsLabel.setVisibility(!hideList || showHelp ? View.GONE : View.VISIBLE);
                            helpLayout.setVisibility(hideList && showHelp ? View.VISIBLE : View.GONE);

                            contentReloaded();
                            mTotalRecords = response.getResult().getLength();
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onFail(ErpBaseResponse response) {
                            // Server errors go through onFailure with the server's debug text, so
                            // the reload view is shown for them as well.
                            onFailure(new Exception(), response.getError().getData().getDebug());
                            swipeRefreshLayout.setRefreshing(false);
                            DialogUtil.hideDialog(searchDialog);
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);
                            showReloadView(error);
                            swipeRefreshLayout.setRefreshing(false);
                            DialogUtil.hideDialog(searchDialog);
                        }
                    };

                    ErpService service = ErpService.getInstance();
                    // The offset is the number of records already loaded, and the page size is 10;
                    // after 20 rows the next request starts at 20.
                    int offset = getWrapped().getCount();
                    ErpPageController pages = new ErpPageController(offset, 10, "");

                    service.getDataService().loadData(resModel, availableFields, contextDomainPair.first,
                            contextDomainPair.second, pages, handler);
                }
            };

            // Resets any earlier empty state before the first page arrives, so the list is visible
            // while it loads.
            list.setVisibility(View.VISIBLE);
            noItemsLabel.setVisibility(View.GONE);
            helpLayout.setVisibility(View.GONE);
            list.setAdapter(mAdapter);
            list.setOnItemClickListener(getOnRecordClickListener());
        }
    }

    /**
     * Builds the row toolbar. An editable tree edits through its own view; otherwise it edits
     * through the FORM view from the view attributes, falling back to a FORM pair with no id.
     */
    private Toolbar getTreeToolbar() {
        ErpIdPair viewInfo;
        if (isEditableTree()) {
            viewInfo = new ErpIdPair();
            viewInfo.setKey(getViewId());
            viewInfo.setValue(getViewName());
        } else {
            viewInfo = (ErpIdPair) getViewAttributes().get(ViewType.FORM);
            if (viewInfo == null)
                viewInfo = new ErpIdPair(null, ViewType.FORM.getName());
        }
        List<GenericMerpAction> actions = new ArrayList<>();
        // Delete is added before edit, and each one only when the view allows that action.
        if (isActionEnabled(ViewAction.DELETE)) {
            actions.add(new DeleteAction(ACTION_DELETE, R.string.menu_action_delete));
        }
        if (isActionEnabled(ViewAction.EDIT)) {
            actions.add(new EditAction(ACTION_EDIT, R.string.menu_action_edit, getActionContext(), viewInfo));
        }
        return Toolbar.createFrom(mDataset, actions);
    }

    /**
     * Method loads the data for the search
     *
     * @param searchArgs the list of search arguments
     * @param handler    the response handler which should be used to handle server response
     */
    private void loadSearchData(Object[] searchArgs, JsonResponseHandler<ErpDataResponse> handler) {
        // Requests only the name and id fields, the ones the filter drop-down needs, under the
        // same filtered context and domain that loadData uses.
        Set<String> fieldsToLoad = new HashSet<String>();
        // Common fields which should be loaded for the filter drop-down
        fieldsToLoad.add("name");
        fieldsToLoad.add("id");

        String resourceModel = getResourceModel();
        Pair<Object, ArrayList<Object>> contextDomainPair = createFilteredContextAndDomain(searchArgs);
        ErpService.getInstance().getDataService().loadSearchData(resourceModel, fieldsToLoad, contextDomainPair.first,
                contextDomainPair.second, handler, false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tree_view, container, false);

        list = (ListView) view.findViewById(R.id.list);
        list.setOnScrollListener(createScrollListener());
        noItemsLabel = view.findViewById(R.id.no_items_label);
        helpLabel = (TextView) view.findViewById(R.id.help_label);
        helpLayout = view.findViewById(R.id.id_help_layout);
        mItemsCountLabel = (TextView) view.findViewById(R.id.items_count_label);
        // The count label starts INVISIBLE, which matches the visibility checks in the scroll
        // listener.
        mItemsCountLabel.setVisibility(View.INVISIBLE);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // A refresh reloads the dataset definition as well as the data, not just the
                // records.
                loadTemplate(null);
            }
        });
        return view;
    }

    private AbsListView.OnScrollListener createScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops, a visible count label fades back to INVISIBLE over 800 ms.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (mItemsCountLabel.getVisibility() != View.INVISIBLE) {
                        AnimationUtil.hideView(mItemsCountLabel, 800L, View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mItemsCountLabel == null)
                    return;
                // The hint shows the position of the last visible row against the total; with
                // first visible 12 and 8 visible rows, it reads 20 of mTotalRecords.
                mItemsCountLabel.setText(getString(R.string.format_tree_hint,
                        (firstVisibleItem + visibleItemCount), mTotalRecords));
                // The label appears only after scrolling past the first row, and only when the
                // total is more than one page of 10.
                if (firstVisibleItem > 0 && mTotalRecords > 10 && mItemsCountLabel.getVisibility() != View.VISIBLE) {
                    AnimationUtil.showView(mItemsCountLabel);
                }
            }
        };
    }


    /**
     * Method provides the click listener which should be set for items of the list view
     *
     * @return the click listener which open the form view for the clicked tree list item
     */
    private AdapterView.OnItemClickListener getOnRecordClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View recordView, int position, long id) {
                BaseEndlessAdapter baseAdapter = (BaseEndlessAdapter) adapterView.getAdapter();
                TreeAdapter adapter = (TreeAdapter) baseAdapter.getWrapped();

                // Positions at or past the wrapped adapter's count belong to the endless adapter's
                // pending row, so those clicks are ignored.
                if (position < adapter.getCount()) {
                    ErpRecord record = adapter.getItem(position);
                    openFormViewActivity(record.getId());
                }
            }
        };
    }

    private void openFormViewActivity(ErpId recordId) {
        Fragment parent = getParentFragment();
        // Inside an ActionFragment, the parent switches to the form view of this record. Otherwise
        // a new ActionFragment replaces the action container and is pushed onto the back stack.
        if (parent instanceof ActionFragment) {
            // If parent is the instance of action, activate the form view
            ActionFragment actionFragment = (ActionFragment) parent;
            actionFragment.setActiveModel(recordId);
            actionFragment.selectContentView(ViewType.FORM, true);
        } else {
            ActionFragment actionFragment = ActionFragment.newInstance(getActionInfo(), ViewType.FORM,
                    recordId, false, mParentFragment.getActiveFilter());
            // commitAllowingStateLoss lets the replacement go ahead even after the activity has
            // saved its state.
            getParentFragment().getFragmentManager().beginTransaction().replace(R.id.id_action_fragment,
                    actionFragment, "com.bririzo.merp.ui.util.BackListenerFragment#TAG_BACK_LISTENER")
                    .addToBackStack(null).commitAllowingStateLoss();
        }
    }

    /**
     * Method provides the id of the parent content view
     *
     * @return the integer id of the content tab hosting parent fragment.
     */
    @Override
    public int getParentContentId() {
        return getArguments().getInt(EXTRA_PARENT_CONTENT);
    }

    @Override
    protected HashMap<String, Boolean> getArchAttrs() {
        // Returns null until a template has been loaded and a builder exists.
        return mViewBuilder != null ? mViewBuilder.getTree().getArchAttrs() : null;
    }

    /**
     * Method prepares the menu item in the action bar
     *
     * @param menu the menu which hosts all items
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Show the create item only when creation is allowed and always show refresh
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            int itemId = item.getItemId();
            if (itemId == R.id.id_action_create_record) {
                item.setVisible(isActionEnabled(ViewAction.CREATE));
            } else if (itemId == R.id.id_action_refresh) {
                item.setVisible(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A successful delete only reloads the list.
            case REQUEST_CODE_DELETE_MODEL:
                if (resultCode == FormViewFragment.RESULT_DELETE_SUCCESS) {
                    reloadContent(null);
                }
                break;
            // After a successful create, the list reloads and then createOnceMore receives the
            // returned intent; any other result goes back through the activity.
            case EditModelActivity.REQUEST_CODE_CREATE_MODEL:
                if (resultCode == EditModelActivity.RESULT_SUCCESS) {
                    reloadContent(new Runnable() {
                        @Override
                        public void run() {
                            createOnceMore(data);
                        }
                    });
                } else {
                    getActivity().onBackPressed();
                }
                break;
            // A successful edit reloads the list and then also hands the returned intent to
            // createOnceMore; other results change nothing.
            case EditModelActivity.REQUEST_CODE_EDIT:
                if (resultCode == EditModelActivity.RESULT_SUCCESS) {
                    reloadContent(new Runnable() {
                        @Override
                        public void run() {
                            createOnceMore(data);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Method is used to reload the data from the server.
     */
    @Override
    protected void reloadContent(final Runnable loadListener) {
        // Reloading always fetches the definition again, and loadTemplate then reloads the data
        // itself.
        loadTemplate(loadListener);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Help text is rendered as HTML into the label, which handleshown only when the list is
        // empty.
        String help = getActionInfo().getHelp();
        if (!ValueHelper.isEmpty(help)) {
            helpLabel.setText(Html.fromHtml(help));
         }

        // If any part of the definition is missing, it is fetched first; otherwise, for example
        // when the fields survive from an earlier load, only the data is reloaded.
        if (mViewBuilder == null || mDataset == null || mModelFields == null) {
            reloadContent(null);
        } else {
            loadData(null);
        }
    }

    @Override
    public void createRecord(Activity activity) {
        // Editable trees create records through their own view id and name; other trees use the
        // superclass behaviour.
        if (isEditableTree()) {
            createTreeRecord(activity);
        } else {
            super.createRecord(activity);
        }
    }

    private boolean isEditableTree() {
        // A tree is editable when the action targets "inline" or the tree's edit mode is not NONE;
        // before a builder exists, only the target decides.
        return "inline".equals(getActionInfo().getTarget()) || 
            mViewBuilder != null && mViewBuilder.getTree().getEditMode() != TreeEditMode.NONE;
    }

    private void createTreeRecord(Activity activity) {
        // Builds the pair from this fragment's own view, so the new record is created in the tree
        // view and not in a separate form.
        ErpIdPair viewAttrs = new ErpIdPair();
        viewAttrs.setKey(getViewId());
        viewAttrs.setValue(getViewName());
        createRecordFromPair(viewAttrs, activity);
    }
}
