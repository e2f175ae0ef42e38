/*
 * Pages a form's tabs in a ViewPager, showing only the tabs whose "invisible" modifier is false
 * for the current record. setTabs keeps the full list, and updateTabsAndGroupsVisibility rebuilds
 * the visible list from it while also hiding or showing each tab's field-container groups by their
 * tag modifiers. The pages are the tabs' existing root views, reattached on demand. Since
 * getItemPosition answers POSITION_NONE, each refresh re-instantiates every page.
 */
package com.bririzo.merp.ui.action.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.form.FormTab;
import com.bririzo.merp.util.ModifierHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FormTabAdapter extends PagerAdapter {

    private final LinkedList<FormTab> mTabs = new LinkedList<>();
    private List<FormTab> mOriginalTabs;

    public void setTabs(List<FormTab> tabs, ErpRecord dataRecord){
        mOriginalTabs = tabs;
        updateTabsAndGroupsVisibility(dataRecord);
    }

    public void updateTabsAndGroupsVisibility(ErpRecord dataRecord){
        // Does nothing until setTabs has supplied the tab list.
        if(mOriginalTabs == null) {
            return;
        }

        // The list is rebuilt from mOriginalTabs on every call, so a tab hidden earlier can come
        // back. For example, with tabs A, B and C and B invisible, the count is 2 and position 1
        // maps to C.
        mTabs.clear();

        for(FormTab tab : mOriginalTabs) {
            boolean tabInvisible = ModifierHelper.checkBooleanModifier("invisible",
                    tab.getModifiers(), dataRecord);

            tab.setVisible(!tabInvisible);
            if(tabInvisible){
                continue;
            }
            mTabs.add(tab);

            // handle groups from that tab
            for(ViewGroup group : tab.getFieldContainers()){
                // Each group's tag is treated as its modifier map. Groups inside hidden tabs are
                // not evaluated.
                Map tag = (Map) group.getTag();
                boolean groupInvisible = ModifierHelper.checkBooleanModifier("invisible", tag, dataRecord);
                group.setVisibility(groupInvisible ? View.GONE : View.VISIBLE);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FormTab tab = mTabs.get(position);
        View root = tab.getRoot();
        // The root view is reused across instantiations, so it is detached first in case it is
        // still attached, then added at index 0.
        container.removeView(root);
        container.addView(root, 0);
        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        FormTab formTab = mTabs.get(position);
        // Titles are shown upper-cased, and a null title would fail here.
        return formTab.getTitle().toUpperCase();
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces the pager to drop and recreate every page after notifyDataSetChanged.
        return POSITION_NONE;
    }
}
