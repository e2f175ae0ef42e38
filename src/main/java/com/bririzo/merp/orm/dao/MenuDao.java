package com.bririzo.merp.orm.dao;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.bririzo.merp.orm.UserService;
import com.bririzo.merp.orm.entity.BaseEntity;
import com.bririzo.merp.orm.entity.MenuEntity;
import com.bririzo.merp.orm.entity.UserAccountEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DAO for the menu tree of the active user account. Reads return items with their whole subtree
 * linked through getSubmenuList(), in the order the server sent them. No method throws: SQL errors
 * are logged and reads then return an empty list.
 */
public class MenuDao extends BaseDaoImpl<MenuEntity, Integer> {
    private static final int ROOT_KEY = 0;

    private final Context mContext;

    public MenuDao(ConnectionSource connectionSource, Context context) throws SQLException {
        super(connectionSource, MenuEntity.class);
        mContext = context;
    }

    /**
     * Top-level menus of the active user, each with its subtree. Never null.
     */
    public ArrayList<MenuEntity> getRootItems() {
        return new ArrayList<>(loadTree().get(ROOT_KEY));
    }

    /**
     * Direct children of the stored menu with this local id, each with its subtree. Never null.
     */
    public ArrayList<MenuEntity> getSubMenuItems(int parentLocalId) {
        return new ArrayList<>(loadTree().get(parentLocalId));
    }

    /**
     * Replaces the active user's stored menus with the given tree (root items whose submenu lists
     * hold their children). Runs as one batch: on failure the previous menus stay.
     *
     * @return true when the tree was stored
     */
    public boolean storeMenuTree(final List<MenuEntity> roots) {
        final UserAccountEntity user = UserService.getUserAccount(mContext);
        try {
            callBatchTasks(() -> {
                deleteMenus(user);
                for (MenuEntity root : roots) {
                    createSubtree(root, null, user);
                }
                return null;
            });
            return true;
        } catch (Exception e) {
            Log.e("mERP", "Unable to store menus", e);
        }
        return false;
    }

    /**
     * Removes every stored menu of the account (null: menus stored without an account).
     */
    public void deleteUserMenus(UserAccountEntity user) {
        try {
            deleteMenus(user);
        } catch (SQLException e) {
            Log.e("mERP", "Unable to delete menus", e);
        }
    }

    private void deleteMenus(UserAccountEntity user) throws SQLException {
        DeleteBuilder<MenuEntity, Integer> builder = deleteBuilder();
        if (user != null) {
            builder.where().eq(MenuEntity.FIELD_USER, user);
        } else {
            builder.where().isNull(MenuEntity.FIELD_USER);
        }
        builder.delete();
    }

    private void createSubtree(MenuEntity item, MenuEntity parent, UserAccountEntity user) throws SQLException {
        item.setParent(parent);
        item.setUser(user);
        create(item);
        for (MenuEntity child : item.getSubmenuList()) {
            createSubtree(child, item, user);
        }
    }

    /**
     * Reads all menus of the active user in one query and links them. The result maps a parent's
     * local id (0 for the root level) to its children; missing keys give empty lists.
     */
    private Map<Integer, List<MenuEntity>> loadTree() {
        Map<Integer, List<MenuEntity>> children = new HashMap<Integer, List<MenuEntity>>() {
            @Override
            public List<MenuEntity> get(Object key) {
                List<MenuEntity> list = super.get(key);
                return list != null ? list : new ArrayList<MenuEntity>();
            }
        };
        try {
            UserAccountEntity user = UserService.getUserAccount(mContext);
            QueryBuilder<MenuEntity, Integer> builder = queryBuilder();
            Where<MenuEntity, Integer> where = builder.where();
            if (user != null) {
                where.eq(MenuEntity.FIELD_USER, user);
            } else {
                where.isNull(MenuEntity.FIELD_USER);
            }
            // Rows were created in server order, so the local id keeps that order.
            builder.orderBy(BaseEntity.FIELD_ID, true);
            List<MenuEntity> items = query(builder.prepare());
            for (MenuEntity item : items) {
                int parentKey = item.getParent() != null ? item.getParent().getId() : ROOT_KEY;
                List<MenuEntity> list = children.containsKey(parentKey) ? children.get(parentKey) : null;
                if (list == null) {
                    list = new ArrayList<>();
                    children.put(parentKey, list);
                }
                list.add(item);
            }
            for (MenuEntity item : items) {
                Collection<MenuEntity> submenu = children.get(item.getId());
                item.setSubmenuItemsList(submenu);
            }
        } catch (SQLException e) {
            Log.e("mERP", "Unable to fetch menus", e);
        }
        return children;
    }
}
