/*
 * Loads the root menu on a background thread, then fills ErpDataService's memory cache with menu
 * icons in a way that depends on the server version. It then shows, on the UI thread, a grid of
 * the entries that pass MenuExceptions. While loading, the grid is hidden behind LoadingView,
 * whose reload button starts the load again. The load paths end in menuLoaded, which builds the
 * grid. Grid clicks store the position as the active module and either run a leaf's action or open
 * PageMenuActivity for an entry with a submenu.
 */
package com.bririzo.merp.ui.home.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.bririzo.merp.R;
import com.bririzo.merp.orm.entity.MenuEntity;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpMenu;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.home.MenuUtil;
import com.bririzo.merp.ui.home.PageMenuActivity;
import com.bririzo.merp.ui.home.adapters.GridMenuAdapter;
import com.bririzo.merp.ui.home.adapters.MenuAdapter;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.ui.util.MenuExceptions;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.ValueHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends BaseFragment {

    public static final String ROOT_MENU_ITEM_ID = "ROOT_MENU_ITEM_ID";
    /**
     * Filtered subset of mRootMenu, rebuilt by setupMenu. Grid positions index into this list, so
     * removeEmptyPosition uses it too.
     */
    List<MenuEntity> mRootMenuExclusion = new ArrayList<>();
    private GridView mGridView;
    /**
     * Full root list, assigned on the background thread in loadMenu.
     */
    private List<MenuEntity> mRootMenu;
    private LoadingView mLoadingView;
    private Target loadtarget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_main_menu, container, false);
        mLoadingView = (LoadingView) fragmentView.findViewById(R.id.loading_view);
        mGridView = (GridView) fragmentView.findViewById(R.id.mainMenuGridView);
        mLoadingView.setOnReloadClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMenu();
            }
        });
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance keeps mRootMenu across configuration changes, so a recreated view
        // reuses it instead of loading again.
        setRetainInstance(true);
        if (ValueHelper.isEmpty(mRootMenu)) {
            Log.d("mERP", "Load menu");
            loadMenu();
        } else {
            Log.d("mERP", "Use loaded menu");
            setupMenu();
        }
    }

    private void setupMenu() {

        mLoadingView.stopLoading();
        mGridView.setVisibility(View.VISIBLE);
        // Cleared first so that repeated calls do not add duplicates.
        mRootMenuExclusion.clear();
        for (MenuEntity entity : mRootMenu) {
            if (MenuExceptions.checkMenuExeptions(entity.getName()))
                mRootMenuExclusion.add(entity);
        }
        final GridMenuAdapter gridMenuAdapter = new GridMenuAdapter(mRootMenuExclusion, mActivity);
        mGridView.setScrollingCacheEnabled(true);
        mGridView.setSmoothScrollbarEnabled(true);
        mGridView.setAdapter(gridMenuAdapter);

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuEntity entity = gridMenuAdapter.getItem(position);
                // Stores the position within the filtered grid as the active module.
                ErpService.getInstance().getDataService().setActiveModule(position);
                if (ValueHelper.isEmpty(entity.getSubmenuList())) {
                    ErpId actionId = new ErpId();
                    actionId.setData(entity.getErpId());
                    BroadcastUtil.sendCloseMenuBroadcast(getActivity());
                    LoadHelper.callMenuAction(getActivity(), actionId, null, null);
                } else {
                    int menuId = entity.getId();
                    int lastPage = removeEmptyPosition(position);
                    Intent intent = PageMenuActivity.newInstance(mActivity, lastPage, menuId);
                    startActivity(intent);
                }
            }
        };
        mGridView.setOnItemClickListener(listener);
    }

/**
 * Subtracts one for each leaf entry before position in the filtered list. Example: for [A leaf, B,
 * C leaf, D] with D at 3, the result is 1.
 */
private int removeEmptyPosition(int position) {
    int lastPage = position;
    for (MenuEntity entity : mRootMenuExclusion) {
        int indexOf = mRootMenuExclusion.indexOf(entity);
        if (ValueHelper.isEmpty(entity.getSubmenuList()) && indexOf < position) lastPage--;
    }
    return lastPage;
}
    private void loadMenu() {
        // The grid stays hidden until setupMenu shows it again.
        mGridView.setVisibility(View.GONE);
        mLoadingView.startLoading();
        mActivity.runOnBgThread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread. The icon branch below is chosen by server version, and
                // servers below v8 skip icons and go straight to menuLoaded.
                mRootMenu = MenuUtil.loadMenu();
                //Receive a list of menu items with icons for Odoo 12
                if (ErpService.getInstance().isV11AndHigher()) {
                    loadIconForOdoo12(mRootMenu);
                } else if (!ErpService.getInstance().isBelowV8()) {
                    loadIcon(mRootMenu);
                }else
                    menuLoaded();
            }
        });
    }

    /**
     * Asks the menu service for the menu tree and pairs the i-th child of the result with the i-th
     * entry of mRootMenu. Both lists must therefore share their order, and mRootMenu needs at
     * least as many entries. Inline icon data is decoded from base64; otherwise an icon URL
     * relative to the server is fetched, unless its id is already cached. Success and both failure
     * callbacks end in menuLoaded, so the grid appears with or without icons.
     */
    private void loadIconForOdoo12(final List<MenuEntity> mRootMenu) {
        ErpService.getInstance().getMenuService().loadMenu(new JsonResponseHandler<ErpGenericResponse<ErpMenu>>(true) {
            @Override
            public void onSuccess(ErpGenericResponse<ErpMenu> response) {
                List<? extends ErpMenu> list = response.result.getChildren();
                for (int i = 0; i < response.result.getChildren().size(); i++) {
                    if (list.get(i).getWebIconData() != null){
                        Bitmap bitmap = ErpDataService.base64ToBitmap(list.get(i).getWebIconData());
                        if (bitmap != null)
                            ErpDataService.addBitmapToMemoryCache(mRootMenu.get(i).getIconId(), bitmap);
                    }
                    else if (list.get(i).getWebIconUrl() != null && ErpDataService.getBitmapFromMemCache(mRootMenu.get(i).getIconId()) == null){
                            try {
                                // Picasso's get() loads synchronously and blocks the calling
                                // thread until the bitmap arrives or fails.
                                Bitmap bitmap = Picasso.with(getActivity())
                                        .load( ErpPreference.getServerUrl(getContext()) + "/" + list.get(i).getWebIconUrl())
                                        .get();
                                if (bitmap != null)
                                ErpDataService.addBitmapToMemoryCache(mRootMenu.get(i).getIconId(), bitmap);
                            } catch (IOException e) {
                                // A failed download skips only this icon, and the loop continues.
                                e.printStackTrace();
                            }
                    }
                }
                    menuLoaded();
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                menuLoaded();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                menuLoaded();
            }
        }, false);
    }

    /**
     * For each root entry whose icon id is set but not yet cached, builds the binary image URL for
     * the web_icon_data field of ir.ui.menu and downloads it synchronously. This runs inside the
     * Runnable passed to runOnBgThread in loadMenu.
     */
    private void loadIcon(List<MenuEntity> mRootMenu) {

            for (final MenuEntity menu : mRootMenu) {
                if (menu.getIconId() != null && ErpDataService.getBitmapFromMemCache(menu.getIconId()) == null) {
                    ErpId id = new ErpId();
                    id.setData(menu.getIconId());
                    String url = ErpService.getInstance().getDataService().createBinaryImageUrl("ir.ui.menu", "web_icon_data", id);
                    try {
                        Bitmap bitmap = Picasso.with(getActivity()).load(url).get();
                        if (bitmap != null)
                            ErpDataService.addBitmapToMemoryCache(menu.getIconId(), bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            menuLoaded();
        }

    private void menuLoaded() {
        // setupMenu touches views, so it is posted to the UI thread; the cast requires the host
        // activity to be an ErpBaseUserActivity.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupMenu();
                ((ErpBaseUserActivity)mActivity).notifyDrawerAdapter();
            }
        });
    }

    /**
     * Builds a listener that sends the close-menu broadcast and then runs the action id of the
     * menu.
     */
    private MenuAdapter.ErpMenuActionListener getActionClickListener() {
        return new MenuAdapter.ErpMenuActionListener() {
            @Override
            public void onActionPressed(ErpMenu menu) {
                ErpId actionId = menu.getActionId();
                BroadcastUtil.sendCloseMenuBroadcast(mActivity);
                LoadHelper.callMenuAction(mActivity,actionId,null,null);
            }
        };
    }
}
