/*
 * Feeds a view pager with one page per MenuEntity in the supplied list. Each page is a
 * PagerMenuFragment made from its position and the entity id, and is titled with the entity name
 * in upper case. The list is kept by reference, so the page count and titles read it at call time.
 */
package com.bririzo.merp.ui.home.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.bririzo.merp.orm.entity.MenuEntity;
import com.bririzo.merp.ui.home.fragments.PagerMenuFragment;

import java.util.List;

public class MenuPageAdapter extends FragmentPagerAdapter {
    List<MenuEntity> mMenuList;
    Context mContext;


    public MenuPageAdapter(Context context, List<MenuEntity> menuList, FragmentManager fm) {
        super(fm);
        mMenuList = menuList;
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        return PagerMenuFragment.newInstance(position, mMenuList.get(position).getId());
    }

    @Override
    public int getCount() {
        return mMenuList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mMenuList.get(position).getName().toUpperCase();
    }

    public void release() {}
}
