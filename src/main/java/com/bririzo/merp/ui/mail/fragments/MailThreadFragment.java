/*
 * Lists the mail.message thread for an action as a scrollable list of messages, and refetches it
 * whenever a refresh broadcast arrives while the fragment is started. Loading runs in two steps.
 * First, loadTemplate fetches the tree view definition and stores the dataset, field map and view
 * builder in inherited fields. Then loadData builds a domain and context from the action
 * parameters, any search filter and the active filter group, and requests the thread. Results are
 * converted to OEMessage objects and shown through a fresh MailThreadAdapter. Tapping a message
 * swaps this fragment for MailDetailsFragment on the back stack.
 */
package com.bririzo.merp.ui.mail.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.client.ClientAction;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.PostMessageActivity;
import com.bririzo.merp.ui.action.fragments.ClientFragment;
import com.bririzo.merp.ui.action.fragments.ContentViewFragment;
import com.bririzo.merp.ui.action.fragments.ViewAction;
import com.bririzo.merp.ui.mail.adapters.MailThreadAdapter;
import com.bririzo.merp.ui.mail.model.OEMessage;
import com.bririzo.merp.ui.mail.remote.MessageService;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.util.components.m2m.WidgetListener;
import com.bririzo.merp.ui.util.search.SearchViewBuilder;
import com.bririzo.merp.ui.util.tree.TreeViewBuilder;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MailThreadFragment extends ContentViewFragment<TreeViewBuilder> implements WidgetListener {

    /**
     * This request code is checked in onActivityResult, where a result of RESULT_FIRST_USER
     * reloads the list.
     */
    private static final int REQUEST_CODE_DELETE_MODEL = 101;
    private static final String EXTRA_PARENT_CONTENT = "EXTRA_PARENT_CONTENT";
    private ListView mListView;
    private LoadingView mLoadingView;
    private ProgressDialog searchDialog;
    private BroadcastReceiver mRefreshReceiver;
    private MailThreadAdapter mAdapter;
    /**
     * These extra domain terms are added to each query when loadData is not given a domain of its
     * own.
     */
    private ArrayList<Object> searchFilter;
    private ClientAction mActionInfo;

    /**
     * The action is put into the arguments only when it is non-null, so getActionInfo may return
     * null.
     */
    public static ContentViewFragment newInstance(String resModel, ClientAction actionInfo, int parentContent,
                                                  Serializable actionContext) {
        ContentViewFragment fragment = new MailThreadFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_RES_MODEL", resModel);

        if (actionInfo != null) {
            args.putSerializable("EXTRA_ACTION_INFO", actionInfo);
        }
        args.putInt(EXTRA_PARENT_CONTENT, parentContent);
        args.putSerializable("EXTRA_ACTION_CONTEXT", actionContext);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public ClientAction getActionInfo() {
        // The action is read from the arguments once and then cached in mActionInfo.
        if (mActionInfo == null) {
            mActionInfo = (ClientAction) getArguments().getSerializable("EXTRA_ACTION_INFO");
        }
        return mActionInfo;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh receiver is created each time the fragment starts and is unregistered in onStop,
        // so refreshes reload only while the fragment is started.
        mRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadContent(null);
            }
        };
        BroadcastUtil.registerRefreshReceiver(getActivity(), mRefreshReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        BroadcastUtil.unRegisterReceiver(getActivity(), mRefreshReceiver);
    }

    private void loadTemplate() {
        // The old adapter is dropped so that stale rows are not shown while the definition and
        // data reload.
        mListView.setAdapter(null);
        CacheDataHelper.getInstance()
                .loadDatasetDefinition(
                        getActivity(), getResourceModel(), null, ViewType.TREE.getName(), getActionContext(),
                        new CacheDataHelper.DatasetLoadListener() {
                            @Override
                            public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> fields) {
                                mDataset = dataset;
                                mModelFields = fields;
                                mViewBuilder = TreeViewBuilder.mailThreadBuilder(mDataset);
                                // Data is requested only after the definition arrives, because
                                // loadData reads the field names from mModelFields.
                                loadData(null);
                            }
                        });
    }

    @Override
    protected void reloadContent(Runnable afterLoad) {
        // This and reload both restart from the view definition rather than only refetching data.
        loadTemplate();
    }

    private void loadData(ArrayList<Object> analyticsDomain) {
        Set<String> fieldsToLoad = mModelFields.keySet();

        final String model = getResourceModel();

        ClientAction actionInfo = getActionInfo();
        // Without an action, an empty parameter map is used, so no action domain or context
        // applies.
        HashMap<String, Object> params = actionInfo != null ? actionInfo.getParams() : new HashMap<String, Object>();
        Object actionContext = null;
        Object domain = new Object[]{};
        if (params.containsKey("domain")) {
            domain = params.get("domain");
        }

        ArrayList<Object> domainList = new ArrayList<>();
        // A list-shaped domain adds its terms one by one; any other value is added as a single
        // term.
        if (domain instanceof List) {
            domainList.addAll((List) domain);
        } else {
            domainList.add(domain);
        }

        ArrayList analyticsDomains = new ArrayList();
        if (actionInfo != null) {
            actionContext = actionInfo.getContext();

            if (!ValueHelper.isEmpty(actionInfo.getParams())) {
                ArrayList domainFields = ValueHelper.domainFieldsFromActionContext(
                        actionInfo.getParams().get("domain"), mModelFields.keySet(), new ErpRecord(), new ErpRecord(),
                        true);
                analyticsDomains.addAll(domainFields);
            }
        }

        // A domain passed in takes the place of searchFilter; searchFilter is used only when the
        // argument is null, which is the case for every call in this class.
        if (analyticsDomain != null) {
            domainList.addAll(analyticsDomain);
        } else if (searchFilter != null) {
            domainList.addAll(searchFilter);            //normal flow
        }

        SearchViewBuilder.FilterGroup filter = null;
        // The active filter group comes from the parent ClientFragment when this fragment is
        // nested in one, and from the action fragment otherwise.
        if (getParentFragment() instanceof ClientFragment) {
            filter = ((ClientFragment) getParentFragment()).getActiveFilter();
        } else {
            filter = getActionFragment().getActiveFilter();
        }

        if (filter != null) {
            final List contexts = new ArrayList();
            // Each filter's domain is converted against the model's field names and appended to
            // the query domain. Its context is gathered so that all filter contexts can be merged
            // with the action context in processDomains.
            for (SearchViewBuilder.Filter f : filter.getFilters()) {
                ArrayList domains = ValueHelper.domainFieldsFromActionContext(f.domain, mModelFields.keySet(),
                        new ErpRecord(), new ErpRecord(), true);
                analyticsDomains.addAll(domains);
                domainList.addAll(domains);
                contexts.add(f.getContext());
            }
            actionContext = ValueHelper.processDomains(new ErpRecord(), new ErpRecord(), contexts, actionContext);
        }

        // The loading view shows progress until a response arrives; failures stop it with the true
        // flag instead of showing the list.
        mLoadingView.startLoading();

        // Only the computed domain and context narrow the query; the model is always mail.message
        // from getResourceModel.
        ErpService.getInstance().getDataService()
                .loadMailThread(getResourceModel(), null, true, null, domainList, actionContext,
                        new JsonResponseHandler<ErpDataResponse>() {
                            @Override
                            public void onSuccess(ErpDataResponse response) {
                                mLoadingView.stopLoading();
                                // Any search progress dialog held in searchDialog is also hidden
                                // on success.
                                DialogUtil.hideDialog(searchDialog);
                                initListWithData(response.getResult().getRecords());
                                // contentReloaded tells the base fragment that new content is in
                                // place, and it runs only after the adapter is set.
                                contentReloaded();
                            }

                            @Override
                            public void onFailure(Throwable exception, String message) {
                                super.onFailure(exception, message);
                                mLoadingView.stopLoading(true);
                            }

                            @Override
                            public void onFail(ErpBaseResponse response) {
                                super.onFail(response);
                                mLoadingView.stopLoading(true);
                            }

                            @Override
                            public void publishProgress(float progress) {
                                super.publishProgress(progress);
                                mLoadingView.setProgress(R.string.progress_loading_format, progress);
                            }
                        }, true);
    }

    private void initListWithData(List<ErpRecord> result) {
        final List<OEMessage> messages = MessageService.convertThread(result);
        // Each load builds a new adapter with the default message row layout instead of updating
        // the old one.
        mAdapter = new MailThreadAdapter(mActivity, messages);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public int getParentContentId() {
        // Bundle.getInt gives 0 when the argument is absent.
        return getArguments().getInt(EXTRA_PARENT_CONTENT);
    }

    @Override
    protected HashMap<String, Boolean> getArchAttrs() {
        // This is null until the tree definition has been loaded.
        return mViewBuilder != null ? mViewBuilder.getTree().getArchAttrs() : null;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.id_action_create_record) {
                // The create item shows only if the CREATE view action is enabled for this
                // content.
                item.setVisible(isActionEnabled(ViewAction.CREATE));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_DELETE_MODEL:
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    loadData(null);
                }
                break;
            // After reloading, this request code also calls createOnceMore with the returned
            // intent.
            case 302:
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    loadData(null);
                    createOnceMore(data);
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On first creation nothing is loaded yet, so the full template-then-data path runs; when
        // the builder and fields survive, only the data is fetched again.
        if (mViewBuilder == null || mModelFields == null) {
            reloadContent(null);
        } else {
            loadData(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_mail_thread_view, container, false);
        mListView = (ListView) result.findViewById(R.id.list);
        // The list's own item listener handles row taps, while the per-record listener from
        // createItemClickListener does nothing.
        mListView.setOnItemClickListener(createMessageClickListener());

        mLoadingView = (LoadingView) result.findViewById(R.id.loading_view);
        mLoadingView.setOnReloadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload button restarts the load from the view definition.
                reload();
            }
        });

        return result;
    }

    private AdapterView.OnItemClickListener createMessageClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This list has no header, so the click position is the adapter index directly.
                OEMessage message = mAdapter.getItem(position);
                MailDetailsFragment details = MailDetailsFragment.newInstance(getResourceModel(), message);
                // The details fragment takes this fragment's container and goes on the back stack
                // so that Back returns to the thread. commitAllowingStateLoss lets the commit go
                // ahead even after the activity has saved its state.
                getFragmentManager().beginTransaction().replace(getId(), details)
                        .addToBackStack(null).commitAllowingStateLoss();
            }
        };
    }

    @Override
    public void createRecord() {
        // Opens PostMessageActivity for the session user's id on res.users; the other arguments
        // are fixed.
        final Number id = ErpService.getInstance().getSession().getUserId();
        getActivity().startActivity(PostMessageActivity.newInstance(
                getActivity(), ErpId.erpIdWithData(id.longValue()),
                "res.users", "mail.mt_comment",
                "plaintext", ErpId.erpIdWithData(0l), true));
    }

    @Override
    public void reload() {
        loadTemplate();
    }

    @Override
    public View.OnClickListener createItemClickListener(Context context, ErpRecord record) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Ignored */
            }
        };
    }

    @Override
    public String getResourceModel() {
        // The model is fixed, whatever resModel was put into the arguments.
        return "mail.message";
    }
}
