/*
 * Shows the dashboard as a grid of items loaded from the menu service, with a loading view for
 * progress, failure and a reload action. onActivityCreated fetches items, or rebinds them at once
 * if this fragment instance already holds some. reloadDashboard hides the grid while the request
 * runs, and its success callback stores the items and hands them to displayDashboard, which builds
 * the adapter. Tapping a cell runs the menu action for that item's id.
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
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.DashBoardItem;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.dashboard.adapters.DashBoardAdapter;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.util.LoadHelper;

import java.util.ArrayList;

public class DashBoardFragment extends Fragment {

	/**
	 * Null until the first successful load. A non-null value is what lets onActivityCreated skip a
	 * new request and only rebind.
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

        if(mDashBoardItems == null) {
            reloadDashboard();
        } else {
            displayDashboard();
        }
	}

	private void reloadDashboard() {
        // Progress restarts at 0 on every reload; publishProgress below then moves it forward as
        // the request reports progress.
        mLoadingView.setProgress(R.string.progress_loading, 0);
        mLoadingView.startLoading();
        mGridView.setVisibility(View.GONE);

        ErpService.getInstance().getMenuService().loadDashboard(new JsonResponseHandler<ErpGenericResponse<ArrayList<DashBoardItem>>>() {

            @Override public void onSuccess(ErpGenericResponse<ArrayList<DashBoardItem>> response) {
                mLoadingView.stopLoading(false);
                // If response.result is null, displayDashboard binds nothing, but the grid is
                // still made visible on the next step.
                mDashBoardItems = response.result;
                displayDashboard();

                mGridView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                super.onFail(response);
                // Both failure callbacks pass true here, unlike the false on success, and leave
                // the grid hidden; a retry goes through the loading view's reload listener.
                mLoadingView.stopLoading(true);
            }

            @Override public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                mLoadingView.stopLoading(true);
            }

            @Override
            public void publishProgress(float progress) {
                mLoadingView.setProgress(R.string.progress_loading, progress);
            }
        });
    }

    private void displayDashboard() {
        FragmentActivity activity = getActivity();
        // getActivity() is null once the fragment is detached, for example when a response arrives
        // after the user left; binding is then skipped. Each call builds a fresh adapter.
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
                // The adapter is read from the field at click time. displayDashboard replaces the
                // adapter and the listener together, so position indexes the adapter the grid
                // currently shows.
                DashBoardItem item = (DashBoardItem) mDashBoardAdapter.getItem(position);
                LoadHelper.callMenuAction(getActivity(), ErpId.erpIdWithData(item.getId()), null, null);
            }
        };
    }

}
