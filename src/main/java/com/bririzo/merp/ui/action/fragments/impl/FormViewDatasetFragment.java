/*
 * Shows the records of a model one at a time in an embedded form, with previous and next buttons
 * that wrap around. On creation it either restores the saved id list and index, or calls
 * reloadContent. That runs loadTemplate, which fetches the view definition through CacheDataHelper
 * and builds a FormViewBuilder, and then loadModelList, which fetches record ids. refreshData then
 * picks the current index, setupNavigationItem sets the visibility of the navigation, empty and
 * help views, and refreshContentForm swaps in a FormViewFragment child for the chosen record.
 * mDatasetIds and mCurrentItem are the shared state, and setting mDatasetIds to null is how every
 * path forces the id list to be fetched again.
 */
package com.bririzo.merp.ui.action.fragments.impl;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bririzo.merp.R;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpAction;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.EditModelActivity;
import com.bririzo.merp.ui.action.fragments.ContentViewFragment;
import com.bririzo.merp.ui.action.fragments.ViewAction;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class FormViewDatasetFragment extends ContentViewFragment<FormViewBuilder> {
    /**
     * Bundle keys for the saved id list, the saved index, the parent content id and the record to
     * open first.
     */
    private static final String EXTRA_DATASET_IDS = "EXTRA_DATASET_IDS";
    private static final String EXTRA_CURRENT_ITEM = "EXTRA_CURRENT_ITEM";
    private static final String EXTRA_PARENT_CONTENT = "EXTRA_PARENT_CONTENT";

    private static final String EXTRA_ACTIVE_MODEL = "EXTRA_ACTIVE_MODEL";

    private TextView navigationLabel;
    private ViewGroup navigationItem;
    private View formContent;
    private View noItemsLabel;
    private TextView helpLabel;
    private View helpLayout;

    /**
     * -1 means no record chosen yet; refreshData then resolves it from the active model id or
     * falls back to 0.
     */
    private int mCurrentItem = -1;

    /**
     * Id list from the last load. While it is null the navigation buttons do nothing.
     */
    private ErpDataResponse.ErpData mDatasetIds;

    private SwipeRefreshLayout swipeRefreshLayout;

    protected ErpAction mActionInfo;
    private Object[] searchFilter;

    /**
     * The FORM entry of attributes gives the view id and name. Without it, the view is looked up
     * by the FORM type name with a null id. A null activeModelId is stored as -1, which
     * refreshData treats as "no active record" and which loadModelList turns into an id window of
     * 0..9.
     */
    public static FormViewDatasetFragment newInstance(String resourceModel, ErpId activeModelId,
                                                      ErpAction actionInfo, HashMap<ViewType, ErpIdPair> attributes,
                                                      int parentContentId, Serializable actionContext) {

        FormViewDatasetFragment fragment = new FormViewDatasetFragment();
        Bundle bundle = new Bundle();

        bundle.putString("EXTRA_RES_MODEL", resourceModel);
        bundle.putSerializable("EXTRA_VIEW_ATTRIBUTES", attributes);

        ErpIdPair viewIdName = attributes.get(ViewType.FORM);
        if (viewIdName == null) {
            viewIdName = new ErpIdPair(null, ViewType.FORM.getName());
        }

        bundle.putString("EXTRA_VIEW", viewIdName.getValue());
        bundle.putSerializable("EXTRA_VIEW_ID", viewIdName.getKey());
        bundle.putInt(EXTRA_PARENT_CONTENT, parentContentId);
        bundle.putSerializable("EXTRA_ACTION_CONTEXT", actionContext);

        if (actionInfo != null) {
            bundle.putSerializable("EXTRA_ACTION_INFO", actionInfo);
        }

        if (activeModelId == null) {
            activeModelId = ErpId.erpIdWithData(-1L);
        }
        bundle.putSerializable(EXTRA_ACTIVE_MODEL, activeModelId);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_dataset_view, container, false);

        navigationItem = (ViewGroup) view.findViewById(R.id.navigation_item);
        navigationLabel = (TextView) view.findViewById(R.id.label_records_count);
        noItemsLabel = view.findViewById(R.id.no_items_label);
        formContent = view.findViewById(R.id.id_form_content);
        helpLabel = (TextView) view.findViewById(R.id.help_label);
        helpLayout = view.findViewById(R.id.id_help_layout);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        if (swipeRefreshLayout != null) {
            // Pull-to-refresh clears the id list first, so loadTemplate fetches it again instead
            // of only redrawing the cached records.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mDatasetIds = null;
                    loadTemplate(null);
                }
            });
        }

        view.findViewById(R.id.btn_next_item).setOnClickListener(onNextClickListener());
        view.findViewById(R.id.btn_prev_item).setOnClickListener(onPrevClickListener());

        return view;
    }

    @Override
    public ErpAction getActionInfo() {
        if (mActionInfo == null) {
            mActionInfo = (ErpAction) getArguments().getSerializable("EXTRA_ACTION_INFO");
        }
        return mActionInfo;
    }

    /**
     * Stepping back from the first record wraps to the last one: with 3 records, index 0 becomes
     * 2.
     */
    private View.OnClickListener onPrevClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDatasetIds == null) {
                    return;
                }
                mCurrentItem--;
                if (mCurrentItem < 0) {
                    mCurrentItem = mDatasetIds.getRecords().size() - 1;
                }
                refreshNavigationLabel();
                refreshContentForm();
            }
        };
    }

    /**
     * Stepping past the last record wraps to the first one: with 3 records, index 2 becomes 0.
     */
    private View.OnClickListener onNextClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDatasetIds == null) {
                    return;
                }
                mCurrentItem++;
                if (mCurrentItem >= mDatasetIds.getRecords().size()) {
                    mCurrentItem = 0;
                }
                refreshNavigationLabel();
                refreshContentForm();
            }
        };
    }

    /**
     * Clearing the ids makes loadTemplate's listener call loadModelList rather than refreshData on
     * stale records.
     */
    @Override
    protected void reloadContent(Runnable completionCallback) {
        mDatasetIds = null;
        loadTemplate(completionCallback);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Help text is rendered as HTML. It is shown only by setupNavigationItem, when there are
        // no records.
        String helpText = getActionInfo().getHelp();
        if (!ValueHelper.isEmpty(helpText)) {
            // Apply html content
            helpLabel.setText(Html.fromHtml(helpText));
        }

        // Restores what onSaveInstanceState wrote, so an unchanged fragment can redraw without a
        // network round trip.
        if (savedInstanceState != null) {
            mDatasetIds = (ErpDataResponse.ErpData) savedInstanceState.getSerializable(EXTRA_DATASET_IDS);
            mCurrentItem = savedInstanceState.getInt(EXTRA_CURRENT_ITEM);
        }

        // Do not load data if we have all the necessary information
        if (mViewBuilder == null || mDataset == null || mDatasetIds == null || mModelFields == null) {
            // Navigation stays hidden until a list has loaded; setupNavigationItem decides its
            // real visibility.
            navigationItem.setVisibility(View.GONE);
            reloadContent(null);
        } else {
            setupNavigationItem();
            refreshContentForm();
        }
    }

    /**
     * With 0 records, the form is made invisible. The help layout is shown if help text exists,
     * otherwise the no-items label. With exactly 1 record, the form is shown without navigation.
     * With 2 or more, the navigation row appears too.
     */
    private void setupNavigationItem() {
        final boolean noRecords = mDatasetIds.getLength() < 1;

        boolean isHelpTextEmpty = ValueHelper.isEmpty(getActionInfo().getHelp());
        navigationItem.setVisibility(mDatasetIds.getLength() > 1 ? View.VISIBLE : View.GONE);
        formContent.setVisibility(noRecords ? View.INVISIBLE : View.VISIBLE);

        noItemsLabel.setVisibility(noRecords && isHelpTextEmpty ? View.VISIBLE : View.GONE);
        helpLayout.setVisibility(!noRecords || isHelpTextEmpty ? View.GONE : View.VISIBLE);

        refreshNavigationLabel();
        contentReloaded();
    }

    /**
     * offset covers records counted by the server but not present in the loaded list. For example,
     * length 50 with 20 records loaded gives offset 30, so index 4 is shown as 35 of 50.
     */
    private void refreshNavigationLabel() {
        int currentNumber = mCurrentItem + 1;
        int onServerLength = mDatasetIds.getLength();
        int currentLength = mDatasetIds.getRecords().size();
        int offset = onServerLength - currentLength;

        navigationLabel.setText(getString(R.string.format_current_item_short,
                currentNumber + offset, mDatasetIds.getLength()));
    }

    /**
     * Stops the pull-to-refresh spinner whichever path called it, then shows the record at
     * mCurrentItem.
     */
    private void refreshContentForm() {
        swipeRefreshLayout.setRefreshing(false);

        int maxLength = mDatasetIds.getRecords().size() - 1;
        // An index past the end leaves the current child form as it is. For an empty list,
        // maxLength is -1, so index 0 returns here.
        if(mCurrentItem > maxLength) {
            return;
        }

        // A -1 left by refreshData, when the active id was not found in the list, falls back to
        // the first record.
        if (mCurrentItem < 0) {
            mCurrentItem = 0;
        }

        ErpRecord record = mDatasetIds.getRecords().get(mCurrentItem);

        FormViewFragment fragment = FormViewFragment.newInstance(record.getId(),
                getResourceModel(), mViewBuilder, getActionInfo(), false, false);

        // commitAllowingStateLoss lets this run from network callbacks that arrive after the
        // activity has saved its state.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.id_form_content, fragment)
                .commitAllowingStateLoss();
    }

    /**
     * A successful create or delete reloads the id list. loadModelList already runs refreshData
     * before the callback, so the callbacks then act on the fresh list. Edit results and request
     * code 401 are passed to the child form, which is the fragment that handles them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case EditModelActivity.REQUEST_CODE_CREATE_MODEL:
                if (resultCode == EditModelActivity.RESULT_SUCCESS) {
                    mDatasetIds = null;
                    loadModelList(null, new ReloadCallback() {
                        @Override
                        public void dataReloaded() {
                            // createOnceMore receives the editor's result intent once the new list
                            // is in place.
                            createOnceMore(data);
                        }
                    });
                }
                break;
            case FormViewFragment.REQUEST_CODE_DELETE_MODEL:
                if (resultCode == FormViewFragment.RESULT_DELETE_SUCCESS) {
                    mDatasetIds = null;
                    loadModelList(null, new ReloadCallback() {
                        @Override
                        public void dataReloaded() {
                            setupNavigationItem();
                            refreshContentForm();
                        }
                    });
                }
                break;
            case EditModelActivity.REQUEST_CODE_EDIT:
            case 401: {
                Fragment fragment = getChildFragmentManager().findFragmentById(R.id.id_form_content);
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private interface ReloadCallback {
        void dataReloaded();
    }

    /**
     * Moves to the newly created record if its id is in the loaded list; if it is absent, the
     * current record stays. Expects mDatasetIds to be loaded.
     */
    @Override
    protected void displayNewRecord(Intent data) {
        final FragmentActivity activity = getActivity();
        ErpId id = (ErpId) data.getSerializableExtra("EditModelActivity.EXTRA_NEW_MODEL_ID");
        if (id != null && activity != null) {
            int index = -1;
            int counter = -1;
            for (ErpRecord record : mDatasetIds.getRecords()) {
                counter++;

                if (id.equals(record.getId())) {
                    index = counter;
                    break;
                }
            }

            if (index >= 0) {
                mCurrentItem = index;
                setupNavigationItem();
                refreshContentForm();
            }
        }
    }

    @Override
    public int getParentContentId() {
        return getArguments().getInt(EXTRA_PARENT_CONTENT);
    }

    /**
     * Null until loadTemplate has built the view builder.
     */
    @Override
    protected HashMap<String, Boolean> getArchAttrs() {
        return mViewBuilder != null ? mViewBuilder.getTemplate().getArchAttrs() : null;
    }

    /**
     * Left empty so no items are inflated here; onPrepareOptionsMenu only adjusts items already in
     * the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Create, delete and edit follow the action permissions, refresh is always visible, and other
     * items are left unchanged.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            switch (item.getItemId()) {
                case R.id.id_action_create_record:
                    item.setVisible(isActionEnabled(ViewAction.CREATE));
                    break;
                case R.id.id_action_delete:
                    item.setVisible(isActionEnabled(ViewAction.DELETE));
                    break;
                case R.id.id_action_edit:
                    item.setVisible(isActionEnabled(ViewAction.EDIT));
                    break;
                case R.id.id_action_refresh:
                    item.setVisible(true);
                    break;
            }
        }
    }

    /**
     * completionCallback runs as soon as the template is in place and the list load has started.
     * It does not wait for the records.
     */
    private void loadTemplate(final Runnable completionCallback) {
        CacheDataHelper.getInstance().loadDatasetDefinition(getActivity(), getResourceModel(),
                getViewId(), getViewName(), getActionContext(),
                new CacheDataHelper.DatasetLoadListener() {
                    @Override
                    public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> modelFields) {
                        FormViewDatasetFragment.this.mDataset = dataset;
                        FormViewDatasetFragment.this.mModelFields = modelFields;

                        FormViewDatasetFragment.this.mViewBuilder = FormViewBuilder.builderFromTemplate(mDataset);

                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            // Rebuilds the menu so onPrepareOptionsMenu sees the new template's
                            // action permissions.
                            activity.supportInvalidateOptionsMenu();
                        }

                        // A missing or empty id list triggers a fetch; an existing one is only
                        // redrawn through refreshData.
                        if (mDatasetIds == null || ValueHelper.isEmpty(mDatasetIds.getRecords())) {
                            loadModelList(null);
                        } else {
                            refreshData();
                        }

                        if (completionCallback != null) {
                            completionCallback.run();
                        }
                    }
                });
    }

    /**
     * Resolves mCurrentItem before drawing. When it is still -1, a positive numeric or non-empty
     * string active id is searched for in the list; otherwise 0 is used. A stale index past the
     * end is clamped to the last record: with 5 records, index 7 becomes 4.
     */
    private void refreshData() {
        if (mCurrentItem < 0) {
            ErpId activeModelId = (ErpId) getArguments().getSerializable(EXTRA_ACTIVE_MODEL);
            if (activeModelId != null &&
                    ((activeModelId.isNumber() && activeModelId.longValue() > 0)
                            || (activeModelId.isString() && !ValueHelper.isEmpty(activeModelId.stringValue())))) {
                int index = -1;
                for (ErpRecord item : mDatasetIds.getRecords()) {
                    index++;
                    if (activeModelId.equals(item.getId())) {
                        mCurrentItem = index;
                        break;
                    }
                }
            } else {
                mCurrentItem = 0;
            }
        } else if (mCurrentItem >= mDatasetIds.getRecords().size() && mDatasetIds.getRecords().size() > 0) {
            mCurrentItem = mDatasetIds.getRecords().size() - 1;
        }

        setupNavigationItem();
        refreshContentForm();
    }

    private void loadModelList(Object[] domain) {
        loadModelList(domain, null);
    }

    /**
     * Only the id field is requested, because the child FormViewFragment loads the record itself.
     * Every list except mail.message is reversed after loading. refreshData runs before the
     * optional callback.
     */
    private void loadModelList(Object[] domain, final ReloadCallback callback) {
        final ProgressDialog dialog = DialogUtil.showProgress(R.string.progress_loading, getActivity());
        ErpDataService dataService = ErpService.getInstance().getDataService();

        HashSet<String> fields = new HashSet<>();
        fields.add("id");

        Pair<Object, ArrayList<Object>> domainAndContext = createFilteredContextAndDomain(domain);

        JsonResponseHandler<ErpDataResponse> listCallback = new JsonResponseHandler<ErpDataResponse>() {
            @Override
            public void onSuccess(ErpDataResponse response) {
                mDatasetIds = response.getResult();

                // For correct reverse order
                if (!"mail.message".equals(getResourceModel())) {
                    Collections.reverse(mDatasetIds.getRecords());
                }

                refreshData();

                if (callback != null) {
                    callback.dataReloaded();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                DialogUtil.hideDialog(dialog);
            }

            @Override
            public void publishProgress(float progress) {
                DialogUtil.setMessage(dialog, R.string.progress_loading_format, progress);
            }
        };

        // Mail threads use the action's "domain" param as the default domain, or an empty array
        // when it is absent.
        if ("mail.message".equals(getResourceModel())) {
            HashMap params = getActionInfo().getParams();
            Object defaultDomain = new Object[0];
            if (params.containsKey("domain")) {
                defaultDomain = params.get("domain");
            }
            dataService.loadMailThread(getResourceModel(),
                    null,
                    true,
                    null,
                    defaultDomain,
                    domainAndContext.first,
                    listCallback, true);
        } else {
            ErpId activeModelId = (ErpId) getArguments().getSerializable(EXTRA_ACTIVE_MODEL);
            // Other models load a window of ids around the active one, with the lower bound
            // clamped at 0. For active id 100, the range is 90..110. With id DESC and a limit of
            // 20, at most 110 down to 91 are returned, and reversing makes them ascending.
            int lowestId = (int) (activeModelId.longValue() - 10);
            if (lowestId < 0) {
                lowestId = 0;
            }

            Object[] upperBoundTerm = OEDomain.lte("id", (int) (activeModelId.longValue() + 10));
            Object[] lowerBoundTerm = OEDomain.gte("id", lowestId);

            // "&" comes before the two bound terms in prefix form, joining them into one condition
            // added to the list from createFilteredContextAndDomain.
            domainAndContext.second.add("&");
            domainAndContext.second.add(upperBoundTerm);
            domainAndContext.second.add(lowerBoundTerm);

            ErpPageController pageController = new ErpPageController(0, 20, "id DESC");
            dataService.loadData(getResourceModel(),
                    fields, domainAndContext.first, domainAndContext.second, pageController,
                    listCallback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These values are read back in onActivityCreated.
        outState.putSerializable(EXTRA_DATASET_IDS, mDatasetIds);
        outState.putInt(EXTRA_CURRENT_ITEM, mCurrentItem);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the child form when detaching, so it is not left attached to a fragment that is
        // going away.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.id_form_content);
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}
