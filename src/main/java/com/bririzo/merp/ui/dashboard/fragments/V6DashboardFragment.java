/*
 * Dashboard grid with the same layout, lifecycle, binding and click handling as the standard
 * dashboard fragment. Loading differs: reloadDashboard shows the loading view, hides the grid and,
 * when the menu service is the V6 implementation, requests the user's root menu ids as a list of
 * Long. displayDashboard binds mDashBoardItems through DashBoardAdapter only when both the list
 * and the host activity are present.
 */
package com.bririzo.merp.ui.dashboard.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpMenuService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.DashBoardItem;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.v6.ErpV6MenuService;
import com.bririzo.merp.ui.dashboard.adapters.DashBoardAdapter;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.util.LoadHelper;

import java.util.ArrayList;

public class V6DashboardFragment extends Fragment {
    /**
     * onActivityCreated uses this field to pick between requesting data and rebinding; a null
     * value leads to reloadDashboard.
     */
    private ArrayList<DashBoardItem> mDashBoardItems;
    private DashBoardAdapter mDashBoardAdapter;
    private GridView mGridView;
    private LoadingView mLoadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);

        mGridView = (GridView) view.findViewById(R.id.list_items);

        mLoadingView = (LoadingView) view.findViewById(R.id.loading_view);
        mLoadingView.setOnReloadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadDashboard();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On a rebuilt view with items still held by this instance, the grid is rebound without a
        // request.
        if(mDashBoardItems == null) {
            reloadDashboard();
        } else {
            displayDashboard();
        }
    }

    private void reloadDashboard() {
        // The loading view is reset to 0 and started before the request, and the grid stays hidden
        // until something makes it visible again.
        mLoadingView.setProgress(R.string.progress_loading, 0);
        mLoadingView.startLoading();
        mGridView.setVisibility(View.GONE);

        ErpMenuService menuService = ErpService.getInstance().getMenuService();
        // loadUserRoots exists only on ErpV6MenuService, so the service is checked and cast; with
        // any other menu service no request is sent.
        if(menuService instanceof ErpV6MenuService) {
            ((ErpV6MenuService) menuService).loadUserRoots(new JsonResponseHandler<ErpGenericResponse<ArrayList<Long>>>() {
                @Override
                public void onSuccess(ErpGenericResponse<ArrayList<Long>> response) {
                }
            });
        }
    }

    private void displayDashboard() {
        FragmentActivity activity = getActivity();
        // Skips binding while the fragment has no host activity, such as after it was detached.
        if(mDashBoardItems != null && activity != null) {
            mDashBoardAdapter = new DashBoardAdapter(activity, mDashBoardItems);
            mGridView.setAdapter(mDashBoardAdapter);
            mGridView.setOnItemClickListener(createOnDashBoardItemClickListener());
        }
    }

    private AdapterView.OnItemClickListener createOnDashBoardItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks the item up in the adapter currently bound to the grid and runs its menu
                // action, with both extra arguments null.
                DashBoardItem item = (DashBoardItem) mDashBoardAdapter.getItem(position);
                LoadHelper.callMenuAction(getActivity(), ErpId.erpIdWithData(item.getId()), null, null);
            }
        };
    }
}
