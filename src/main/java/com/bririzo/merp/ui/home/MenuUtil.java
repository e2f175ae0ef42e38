package com.bririzo.merp.ui.home;

import android.util.Log;

import com.bririzo.merp.orm.DatabaseTools;
import com.bririzo.merp.orm.entity.MenuEntity;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpGenericResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Copies the server's menu tree into the local database and reads it back. Both calls block, so
 * they run off the UI thread.
 */
public final class MenuUtil {

    private MenuUtil() {
    }

    /**
     * Loads the menu tree from the server and stores it for the active user, replacing the stored
     * one.
     *
     * @return true when the menus were loaded and stored
     */
    public static boolean importMenu() {
        final AtomicReference<ErpMenu> root = new AtomicReference<>();
        ErpService.getInstance().getMenuService().loadMenu(new JsonResponseHandler<ErpGenericResponse<ErpMenu>>(true) {
            @Override
            public void onSuccess(ErpGenericResponse<ErpMenu> response) {
                root.set(response != null ? response.result : null);
            }

            @Override
            public void onFail(ErpBaseResponse response) {
                super.onFail(response);
                Log.w("mERP", "Menu import: the server refused the menu request");
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Log.w("mERP", "Menu import: menu request failed", error);
            }
        }, false);

        ErpMenu menu = root.get();
        if (menu == null) {
            return false;
        }
        // The server's root node is not a menu itself; its children are the top-level menus.
        return DatabaseTools.getHelper().getMenuDao().storeMenuTree(toEntities(menu.getChildren()));
    }

    /**
     * Imports the menus from the server, then returns the stored top-level menus with their
     * subtrees. When the import fails the menus stored before are returned. Never null.
     */
    public static List<MenuEntity> loadMenu() {
        if (!importMenu()) {
            Log.w("mERP", "Menu import failed, using stored menus");
        }
        return DatabaseTools.getHelper().getMenuDao().getRootItems();
    }

    private static List<MenuEntity> toEntities(List<? extends ErpMenu> menus) {
        List<MenuEntity> entities = new ArrayList<>();
        if (menus == null) {
            return entities;
        }
        for (ErpMenu menu : menus) {
            ErpId id = menu.getId();
            Integer erpId = id != null ? (int) id.longValue() : null;
            MenuEntity entity = new MenuEntity(erpId,
                    menu.getName(),
                    menu.getSequence(),
                    erpId != null ? String.valueOf(erpId) : null,
                    menu.getIconModule(),
                    menu.getWebIconUrl(),
                    null);
            entity.setSubmenuItemsList(toEntities(menu.getChildren()));
            entities.add(entity);
        }
        return entities;
    }
}
