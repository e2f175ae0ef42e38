/*
 * Shows the root menu as a list through DropdownRootMenuAdapter and highlights the entry whose
 * index is stored as the active module. A click saves its position as the new active module and
 * redraws the highlight. An entry with no submenu then sends the close-menu broadcast and runs its
 * action, while one with a submenu opens PageMenuActivity with a page value adjusted by
 * removeEmptyPosition.
 */
package com.bririzo.merp.ui.home.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bririzo.merp.R;
import com.bririzo.merp.orm.DatabaseTools;
import com.bririzo.merp.orm.entity.MenuEntity;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.home.PageMenuActivity;
import com.bririzo.merp.ui.home.adapters.DropdownRootMenuAdapter;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.ui.util.MenuExceptions;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;

public class DropDownMenuRootFragment extends BaseFragment {

    private ListView mListView;
    /**
     * onCreateView inflates fragment view and find own components;
    */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_dropdown_root_menu, container, false);
        mListView = (ListView) fragmentView.findViewById(R.id.dropdownRootMenuListView);
        // Needs mListView, so it runs after the lookup above; getListView returns null until
        // onCreateView has run.
        createDropDownListMenu();

        return fragmentView;
    }

    public ListView getListView() {
        return mListView;
    }

    private void createDropDownListMenu() {

        final DropdownRootMenuAdapter menuAdapter = new DropdownRootMenuAdapter(getActivity());
        // The active module is a list position, the same kind of value the click handler stores.
        int activeModule = ErpService.getInstance().getDataService().getActiveModule();
        menuAdapter.setActiveMenu(activeModule);
        mListView.setAdapter(menuAdapter);
        mListView.setDivider(null);
        mListView.setBackgroundColor(Color.WHITE);

        // click listener for menu click
        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuEntity entity = menuAdapter.getItem(position);
                ErpService.getInstance().getDataService().setActiveModule(position);
                menuAdapter.setActiveMenu(position);
                // Refreshes the rows so the new highlight shows at once.
                menuAdapter.notifyDataSetChanged();
                if (ValueHelper.isEmpty(entity.getSubmenuList())) {
                    ErpId actionId = new ErpId();
                    actionId.setData(entity.getErpId());
                    BroadcastUtil.sendCloseMenuBroadcast(getActivity());
                    LoadHelper.callMenuAction(getActivity(), actionId, null, null);
                } else {
                    int menuId = entity.getId();
                    // The clicked position counts every listed entry, so it is adjusted before
                    // being passed to PageMenuActivity.
                    int lastPage = removeEmptyPosition(position);
                    Intent intent = PageMenuActivity.newInstance(mActivity, lastPage, menuId);
                    startActivity(intent);
                }
            }
        };
        mListView.setOnItemClickListener(listener);
    }

    /**
     * Lowers position by the number of leaf entries that sit before it in the root list filtered
     * through MenuExceptions. Example: for the filtered list [A leaf, B, C leaf, D] with D clicked
     * at 3, the result is 3 minus 2, which is 1.
     */
    private int removeEmptyPosition(int position) {
        ArrayList<MenuEntity> menu = (ArrayList<MenuEntity>) DatabaseTools.getHelper().getMenuDao().getRootItems();
        ArrayList<MenuEntity> entitiesListExclusion = new ArrayList<>();
        for (MenuEntity entity : menu) {
            if (MenuExceptions.checkMenuExeptions(entity.getName()))
                entitiesListExclusion.add(entity);
        }
        int lastPage = position;
        for (MenuEntity entity : entitiesListExclusion) {
            // indexOf returns the first matching index, and that index is compared against the
            // clicked position.
            int indexOf = entitiesListExclusion.indexOf(entity);
            if (ValueHelper.isEmpty(entity.getSubmenuList()) && indexOf < position) lastPage--;
        }
        return lastPage;
    }
}
