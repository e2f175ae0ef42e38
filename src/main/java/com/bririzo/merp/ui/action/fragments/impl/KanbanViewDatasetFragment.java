/*
 * Shows a model's records as a grid of kanban cards that loads them from the server page by page
 * as the user scrolls. onCreateView sets up the grid and the empty-state label. onActivityCreated
 * then either fetches the dataset definition through CacheDataHelper or reuses one already held.
 * When the definition arrives, the inherited fields mDataset, mModelFields and mViewBuilder are
 * filled before loadData runs, because loadData reads them. Each page request carries filters
 * built from the action's context and domain. When an edit or delete screen returns with a success
 * result, loadData runs again.
 */
package com.bririzo.merp.ui.action.fragments.impl;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.commonsware.cwac.adapter.BaseEndlessAdapter;
import com.bririzo.merp.R;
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
import com.bririzo.merp.ui.action.adapters.KanbanAdapter;
import com.bririzo.merp.ui.action.fragments.ContentViewFragment;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.kanban.KanbanViewBuilder;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KanbanViewDatasetFragment extends ContentViewFragment<KanbanViewBuilder> {

    /**
     * Argument key written by newInstance and read back by getParentContentId; it sits beside the
     * other string keys in the same bundle.
     */
    private static final String EXTRA_PARENT_ID = "com.bririzo.merp.ui.action.fragments.impl.KanbanViewDatasetFragment#EXTRA_PARENT_ID";
    /**
     * Request code checked in onActivityResult; a successful delete result triggers a data reload.
     */
    private static final int REQUEST_CODE_DELETE_MODEL = 101;

    protected ErpAction mActionInfo;
    private GridView itemGrid;
    private BaseEndlessAdapter itemsAdapter;
    private View mNoItemsLabel;

    /**
     * viewAttrs must hold a KANBAN entry, because its key and value are stored as the view id and
     * name. The action info is stored only when it is non-null, so getActionInfo can later return
     * null.
     */
    public static ContentViewFragment newInstance(String resModel,
                                                  ErpAction actionInfo,
                                                  HashMap<ViewType, ErpIdPair> viewAttrs,
                                                  int parentID,
                                                  Serializable actionCtx) {
        KanbanViewDatasetFragment fragment = new KanbanViewDatasetFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_RES_MODEL", resModel);
        args.putSerializable("EXTRA_VIEW_ATTRIBUTES", viewAttrs);

        // If there is no KANBAN entry this is null and the next line throws a
        // NullPointerException.
        ErpIdPair kanbanView = viewAttrs.get(ViewType.KANBAN);

        args.putString("EXTRA_VIEW", kanbanView.getValue());
        args.putSerializable("EXTRA_VIEW_ID", kanbanView.getKey());
        args.putInt(EXTRA_PARENT_ID, parentID);
        args.putSerializable("EXTRA_ACTION_CONTEXT", actionCtx);
        if (actionInfo != null) {
            args.putSerializable("EXTRA_ACTION_INFO", actionInfo);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected HashMap<String, Boolean> getArchAttrs() {
        return null;  // TODO: not implemented
    }

    @Override
    public ErpAction getActionInfo() {
        // The value is cached on first use. If the bundle holds no action info, it stays null and
        // the bundle is read again on each call.
        if (mActionInfo == null) {
            mActionInfo = (ErpAction) getArguments().getSerializable("EXTRA_ACTION_INFO");
        }
        return mActionInfo;
    }

    @Override
    protected void reloadContent(Runnable postOp) {
        //TODO not implemented 
    }

    /**
     * Loading is asynchronous, and the callback sets the dataset before building the view builder
     * from it. Data loading starts only after all three shared fields are set.
     */
    private void loadTemplate() {
        CacheDataHelper.getInstance().loadDatasetDefinition(getActivity(), getResourceModel(),
                getViewId(), getViewName(), getActionContext(),
                new CacheDataHelper.DatasetLoadListener() {
                    @Override
                    public void datasetLoaded(ErpDataset dataset,
                                              HashMap<String, ErpField> fields) {
                        mDataset = dataset;
                        mModelFields = fields;
                        mViewBuilder = KanbanViewBuilder.builderFromTemplate(mDataset);
                        loadData();
                    }
                });
    }

    @Override
    public int getParentContentId() {
        return getArguments().getInt(EXTRA_PARENT_ID);
    }

    /**
     * Each call creates a new KanbanAdapter and endless wrapper, so a reload after an edit or
     * delete starts paging again from offset zero.
     */
    private void loadData() {
        // The field names requested from the server come from the dataset definition, not from
        // mModelFields.
        final Set<String> fieldsSet = mDataset.getFields().keySet();
        final String resModel = getResourceModel();
        itemsAdapter = new BaseEndlessAdapter(new KanbanAdapter(getActivity(), mViewBuilder),
                getActivity()) {
            @Override
            public void executeAsyncDataLoading() {
                // The offset is the number of records already held. With 40 cards loaded, the
                // request asks for records 40 to 59.
                int from = getWrapped().getCount();
                ErpPageController pageController = new ErpPageController(from, 20, "");
                ErpAction actionInfo = KanbanViewDatasetFragment.this.getActionInfo();
                List<Object[]> arguments = new ArrayList<Object[]>();
                Map<?, ?> ctx = null;
                // With no action info, ctx stays null and no filter arguments are sent.
                if (actionInfo != null) {
                    ctx = actionInfo.getContext();
                    // Filters come first from the action context and then from the action domain.
                    // Only names found in mModelFields are considered, and the domain call passes
                    // an extra true flag.
                    arguments.addAll(
                            ValueHelper.domainFieldsFromActionContext(ctx,
                                    mModelFields.keySet(), new ErpRecord(), null));
                    arguments.addAll(
                            ValueHelper.domainFieldsFromActionContext(actionInfo.getDomain(),
                                    mModelFields.keySet(), new ErpRecord(), null, true));
                }
                ErpService.getInstance().getDataService().loadData(resModel,
                        fieldsSet,
                        ctx, arguments, pageController, new JsonResponseHandler<ErpDataResponse>() {
                            @Override
                            public void onSuccess(ErpDataResponse result) {
                                ((KanbanAdapter) getWrapped()).setPortion(result.getResult().getRecords());
                                appendCachedData();
                                // Paging stops once the held count reaches the total length the
                                // server reports. With a total of 45, pages of 20, 20 and 5 bring
                                // the count to 45 and end further loading.
                                boolean hasLoadedEverything = getWrapped().getCount() >= result
                                        .getResult().getLength();
                                keepOnAppending = !hasLoadedEverything;
                                pendingView = null;
                                notifyDataSetChanged();
                                // Visibility depends on the reported total, not on this page
                                // alone. The grid shows when any record matches, and the empty
                                // label shows otherwise.
                                itemGrid.setVisibility(result.getResult().getLength() > 0 ? View.VISIBLE : View.GONE);
                                mNoItemsLabel.setVisibility(result.getResult().getLength() > 0 ? View.GONE : View.VISIBLE);
                            }

                            @Override
                            public void onFail(ErpBaseResponse response) {
                                // A server error response is routed into onFailure with its debug
                                // text, so both failure paths end in showReloadView.
                                onFailure(new Exception(), response.getError().getData().getDebug());
                            }

                            @Override
                            public void onFailure(Throwable e, String errorResponse) {
                                super.onFailure(e, errorResponse);
                                showReloadView(e);
                            }
                        });
            }
        };
        // Once attached, the wrapper's own loading mechanism requests the first page.
        itemGrid.setAdapter(itemsAdapter);
        itemsAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // itemGrid and mNoItemsLabel must be assigned here, before loadData and its response
        // callback use them.
        View resultView = inflater.inflate(R.layout.fragment_kanban_view, container, false);
        itemGrid = ((GridView) resultView.findViewById(R.id.kanban_grid));
        itemGrid.setOnItemClickListener(getCardClickListener());
        mNoItemsLabel = resultView.findViewById(R.id.no_items_label);
        return resultView;
    }

    private AdapterView.OnItemClickListener getCardClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                KanbanAdapter adapter = (KanbanAdapter) itemsAdapter.getWrapped();
                // Positions at or past the wrapped count are not records, for example the endless
                // wrapper's loading row, so clicks on them are ignored.
                if (position < adapter.getCount()) {
                    ErpRecord record = adapter.getItem(position);
                    ErpId modelId = record.getId();
                    openFormViewActivity(modelId);
                }
            }
        };
    }

    private void openFormViewActivity(ErpId modelId) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If any of the three definition fields is missing, the whole template is fetched again.
        // Otherwise only the records are reloaded.
        if (mViewBuilder == null || mDataset == null || mModelFields == null) {
            loadTemplate();
        } else {
            loadData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both handled cases reload only on their success result code. Other request codes fall
        // through and are only logged.
        switch (requestCode) {
            case REQUEST_CODE_DELETE_MODEL:
                if (resultCode == FormViewFragment.RESULT_DELETE_SUCCESS) {
                    loadData();
                }
                break;
            case EditModelActivity.REQUEST_CODE_EDIT:
                if (resultCode == EditModelActivity.RESULT_SUCCESS) {
                    loadData();
                    createOnceMore(data);
                }
                break;
        }
        Log.d("mERP", KanbanViewDatasetFragment.class.getSimpleName() + ":onActivityResult:" +
                requestCode + ":" + resultCode);
    }
}
