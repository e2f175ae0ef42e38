/*
 * Builds the same tab list as the pager activity, but without the MenuExceptions filter. Roots
 * with submenus become their own pages, and roots without submenus are gathered under a trailing
 * More entry. It then exposes the count and the upper-cased titles.
 */
package com.bririzo.merp.ui.home.adapters;

import android.content.Context;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;

import com.bririzo.merp.orm.DatabaseTools;
import com.bririzo.merp.orm.entity.MenuEntity;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EmptyPageAdapter extends PagerAdapter {
    Context mContext;
    /**
     * Field initializers run before the constructor body, so this list is loaded by the time
     * findEmptyPages reads it.
     */
    List<MenuEntity> mMenuList = DatabaseTools.getHelper().getMenuDao().getRootItems();
    private ArrayList<MenuEntity> mNoEmptyRootList;


    public EmptyPageAdapter(Context context) {
        this.mContext = context;
        findEmptyPages();
    }

    @Override
    public int getCount() {
        return mNoEmptyRootList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return false;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Upper-cases with the default locale.
        return mNoEmptyRootList.get(position).getName().toUpperCase();
    }

    private void findEmptyPages() {
        MenuEntity menuEntity = new MenuEntity(null, "More", 999, "", "", "",null);     //the way to add a new tab
        Collection<MenuEntity> menuCollection = new ArrayList<>();     //the way to add a new tab
        menuEntity.setSubmenuItemsList(menuCollection);

        mNoEmptyRootList = new ArrayList<>();

        menuEntity.setId(-1);

        for (MenuEntity entity : mMenuList) {

            if (ValueHelper.isEmpty(entity.getSubmenuList())) {
                menuCollection.add(entity);
            } else {
                mNoEmptyRootList.add(entity);
            }
        }
        // More is appended only when at least one root had no submenus.
        if (menuCollection.size() > 0) {
            mNoEmptyRootList.add(menuEntity);
        }
    }

    public void release() {

    }

}
