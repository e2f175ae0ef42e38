/*
 * Shows the list of SaaS instances and opens one once the user confirms it. newInstance stores the
 * model name, the optional client action, the parent content id and the previous context in the
 * arguments bundle. onCreateView builds the list and onActivityCreated either asks SaasService for
 * instances or, when mRecords is already filled, rebinds it without a new request. A successful
 * response is converted to SaasInstance objects, kept in mRecords and bound through a new adapter.
 * Tapping a row asks for confirmation before LoadHelper loads that instance.
 */
package com.bririzo.merp.ui.saas.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.client.ClientAction;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.fragments.ContentViewFragment;
import com.bririzo.merp.ui.saas.adapters.SaasInstanceAdapter;
import com.bririzo.merp.ui.saas.model.SaasInstance;
import com.bririzo.merp.ui.saas.remote.SaasService;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.util.LoadHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OdooOnlineHomeFragment extends ContentViewFragment implements AdapterView.OnItemClickListener {

    /**
     * Arguments key for the parent content id, written by newInstance and read back by
     * getParentContentId.
     */
    private static final String EXTRA_PARENT_CONTENT = "OdooOnlineHomeFragment.EXTRA_PARENT_CONTENT";

    /**
     * Null until the first successful load; once set, onActivityCreated rebinds these records
     * instead of requesting them again.
     */
    private List<SaasInstance> mRecords;

    private SaasInstanceAdapter mAdapter;
    private ListView mListView;

    public static OdooOnlineHomeFragment newInstance(String resModel, ClientAction clientAction,
                                                     int parentContentId, Serializable previousContext) {
        OdooOnlineHomeFragment fragment = new OdooOnlineHomeFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_RES_MODEL", resModel);
        // The action is stored only when given, so without one the key is absent from the bundle.
        if (clientAction != null) {
            args.putSerializable("EXTRA_ACTION_INFO", clientAction);
        }
        args.putInt(EXTRA_PARENT_CONTENT, parentContentId);
        // Stored even when previousContext is null.
        args.putSerializable("EXTRA_ACTION_CONTEXT", previousContext);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_odoo_online_home, container, false);
        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // No records yet means a request is sent; otherwise the records already held are shown
        // again.
        if (mRecords == null) {
            reloadContent(null);
        } else {
            displayInstances();
        }
    }

    private void displayInstances() {
        Log.d("mERP", "Records: " + mRecords);
        // A new adapter is built on every display, and onItemClick reads rows from it, so clicks
        // always match the list currently shown.
        mAdapter = new SaasInstanceAdapter(mActivity, mRecords);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void reloadContent(Runnable runnable) {
        Log.d("mERP", "OdooOnlineHomeFragment.reloadContent()");
        // Only a success handler is supplied, so mRecords and the list change only when a response
        // arrives.
        SaasService.shared().loadSaasInstances(new JsonResponseHandler<ErpGenericResponse<ArrayList<ErpRecord>>>() {
            @Override
            public void onSuccess(ErpGenericResponse<ArrayList<ErpRecord>> response) {
                // Replaces the whole list with the converted result rather than merging it with
                // earlier records.
                mRecords = SaasService.convertRecords(response.result);
                displayInstances();
            }
        });
    }

    @Override
    public int getParentContentId() {
        // Bundle.getInt returns 0 when the key is missing, as it is for a fragment not made by
        // newInstance.
        return getArguments().getInt(EXTRA_PARENT_CONTENT);
    }

    @Override
    protected HashMap<String, Boolean> getArchAttrs() {
        // Returns a new empty map on each call, so this screen declares no arch attribute flags.
        return new HashMap<>();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is taken from the adapter at the tapped position, so it is the instance the row
        // shows.
        SaasInstance instance = mAdapter.getItem(position);
        String databaseName = instance.getDatabaseName();
        // LoadHelper.loadSaasInstance runs only from the confirm action, with the database name
        // shown in the message.
        DialogUtil.confirmDialog(mActivity)
                .setMessage(getString(R.string.message_open_saas_instance, databaseName))
                .setOkAction(R.string.confirm, () -> LoadHelper.loadSaasInstance(mActivity, instance))
                .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing after the superclass call removes any items it or earlier inflation added,
        // leaving this screen with no options items.
        menu.clear();
    }
}
