/*
 * Shows one pager page. newInstance stores the page number and parent menu id as arguments,
 * onCreate reads them back, and the list adapter is built on a new thread before being attached on
 * the UI thread. A click on a leaf entry stores the page number as the active module, sends the
 * close-menu broadcast and runs the entry's action. It asks for the result to be shown as a nested
 * fragment when the host layout has an action container.
 */
package com.bririzo.merp.ui.home.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.orm.entity.MenuEntity;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.action.fragments.ActionFragment;
import com.bririzo.merp.ui.home.adapters.PageFragmentListAdapter;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.LoadHelper;

public class PagerMenuFragment extends BaseFragment {
    private ListView pageFragmentListView;
    private PageFragmentListAdapter listAdapter;

    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    static final String ARGUMENT_PARENT_MENU = "arg_entity_id";
    private int pageNumber;
    private int mMenuEntityId;
    /**
     * Parent menu id from the arguments; a positive value lists that menu's sub-items, otherwise
     * the adapter lists root leaves.
     */
    private int parentId;
    private PageFragmentListAdapter.OnMenuClickListener mMenuClickListener = new PageFragmentListAdapter.OnMenuClickListener() {
        @Override
        public void onClick(MenuEntity entity) {
            ErpId actionId = ErpId.erpIdWithData(entity.getErpId());
            // The page number, not the entry's row, becomes the active module.
            ErpService.getInstance().getDataService().setActiveModule(pageNumber);
            BroadcastUtil.sendCloseMenuBroadcast(mActivity);
            LoadHelper.callMenuAction(mActivity, actionId, null, new LoadHelper.ActionLoadListener() {
                @Override
                public boolean onSuccess(BaseAction action) {
                    return displayNestedAction(action);
                }

                @Override
                public void onFail() {

                }
            });
        }
    };

    private boolean displayNestedAction(BaseAction action) {
        // If the host activity has no action container, false is returned and nothing is displayed
        // here.
        if (!haveNestedFragment()) {
            return false;
        }
        return ActionFragment.displayAsNestedFragment(mActivity, action);
    }

    private boolean haveNestedFragment() {
        return mActivity.findViewById(R.id.id_action_fragment) != null;
    }

    public static PagerMenuFragment newInstance(int page, int entityId) {
        PagerMenuFragment pageInit = new PagerMenuFragment();
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_PAGE_NUMBER, page);
        args.putInt(ARGUMENT_PARENT_MENU, entityId);
        // Arguments are restored when the system recreates the fragment, so onCreate can read
        // them.
        pageInit.setArguments(args);
        return pageInit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Getting number of each page from argument
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        parentId = getArguments().getInt(ARGUMENT_PARENT_MENU);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_pager, container, false);
        pageFragmentListView = (ListView) view.findViewById(R.id.pageFragmentListView);
        configurePageFragmentListView();
        return view;
    }

    private void configurePageFragmentListView() {
        // The adapter constructor queries the database, so it runs on a new thread; the ListView
        // is touched only inside the runnable posted to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                listAdapter = new PageFragmentListAdapter(parentId, mActivity, mMenuClickListener);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pageFragmentListView.setAdapter(listAdapter);
                        pageFragmentListView.setDivider(null);
                        pageFragmentListView.setSelector(R.color.transparent);
                    }
                });
            }
        }).start();
    }
}
