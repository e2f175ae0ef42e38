/*
 * Builds the rows of a menu page. The constructor picks the entries: either the sub-items of one
 * parent menu or the root items that have no submenu. getView turns each entry into a header row.
 * A leaf row forwards its click to OnMenuClickListener, while a row with a submenu gets its
 * descendants as extra TextViews, added depth-first by generateChildren, which tracks nesting in
 * the shared deep field to pick text style and indent.
 */
package com.bririzo.merp.ui.home.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.orm.DatabaseTools;
import com.bririzo.merp.orm.entity.MenuEntity;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.List;

public class PageFragmentListAdapter extends BaseAdapter {
    private final Context mContext;
    private final OnMenuClickListener mListener;
    private List<MenuEntity> mSubMenuList;
    private int mParentId;
    /**
     * Current nesting level while generateChildren runs. getView resets it to 1 for each row, each
     * recursion raises it by one, and the end of each call lowers it again, but never below 1.
     */
    private int deep;
    /**
     * Text appearances indexed by nesting level; levels past the last entry reuse the last one.
     */
    private ArrayList<Integer> styles;

    public PageFragmentListAdapter(int parentId, Context context, OnMenuClickListener listener) {
        this.mContext = context;
        this.mListener = listener;
        styles = new ArrayList<>();
        styles.add(R.style.CaribbeanPagerMenuLevel_0);
        styles.add(R.style.CaribbeanPagerMenuLevel_1);
        styles.add(R.style.CaribbeanPagerMenuLevel_2);
        styles.add(R.style.CaribbeanPagerMenuLevel_3);
        configureSubmenuList(parentId);
    }

    private void configureSubmenuList(int parentId) {
        // A positive parentId lists that menu's sub-items from the DAO; zero or a negative id
        // lists root leaves instead. Either way the constructor queries the database.
        if (parentId > 0) mSubMenuList = DatabaseTools.getHelper().getMenuDao().getSubMenuItems(parentId);
        else mSubMenuList = getMorePaigeItems();

    }

    @Override
    public int getCount() {
        return mSubMenuList.size();
    }

    @Override
    public MenuEntity getItem(final int position) {
        return (MenuEntity) mSubMenuList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View menuItemView = convertView;
        if (menuItemView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            menuItemView = inflater.inflate(R.layout.menu_list_header, parent, false);
        }

        TextView textView = ((TextView) menuItemView.findViewById(R.id.headerTextView));
        textView.setText(getItem(position).getName());
        textView.setTextAppearance(mContext, R.style.CaribbeanPagerMenuLevel_0);
        textView.setPadding(60, 20, 15, 10);
        LinearLayout subMenuItemView = (LinearLayout) menuItemView.findViewById(R.id.subMenuListHolder);
        // A recycled row still holds the nested views of its previous entry, so they are removed
        // before new ones are added.
        subMenuItemView.removeAllViews();
        if (ValueHelper.isEmpty(getItem(position).getSubmenuList())) {
            menuItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClick(getItem(position));
                    }
                }
            });
        } else {
            // Clearing the listener stops a recycled leaf row's handler from firing for an entry
            // that has a submenu; here only the nested leaf views react to clicks.
            menuItemView.setOnClickListener(null);
            deep = 1;
            generateChildren(getItem(position), menuItemView);
        }
        return menuItemView;
    }


    private void generateChildren(final MenuEntity item, View menuItemView) {
        LinearLayout subMenuItemView = (LinearLayout) menuItemView.findViewById(R.id.subMenuListHolder);
        int style;
        // With four styles, depths 1 to 3 use their own entry and depth 4 or deeper falls back to
        // the level-3 style.
        if (deep < styles.size())
            style = styles.get(deep);
        else
            style = styles.get(styles.size() - 1);
        for (MenuEntity subEntity : item.getSubmenuList()) {
            TextView textView = new TextView(mContext);
            textView.setText(subEntity.getName());
            textView.setTextAppearance(mContext, style);
            // The indent grows by 80 pixels per level: depth 1 gives 130 and depth 2 gives 210.
            textView.setPadding(50 + 80 * deep, 8, 8, 8);
            // All levels go into the same flat holder; because recursion follows each addView, a
            // child's own children appear right below it.
            subMenuItemView.addView(textView);
            if (ValueHelper.isEmpty(subEntity.getSubmenuList())) {
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onClick(subEntity);
                        }
                    }
                });
            } else {
                deep++;
                generateChildren(subEntity, menuItemView);
            }
        }
        // Undoes the caller's increment so siblings of the entry that recursed are styled at their
        // own level; the guard keeps the level-1 call at 1.
        if (deep > 1)
            deep--;
    }

    /**
     * Keeps only root items with an empty submenu list, in the DAO's order.
     */
    public List<MenuEntity> getMorePaigeItems() {
        List<MenuEntity> morePaigeItems = new ArrayList<>();
        List<MenuEntity> menu = DatabaseTools.getHelper().getMenuDao().getRootItems();
        for (MenuEntity root : menu) {
            if (ValueHelper.isEmpty(root.getSubmenuList())) {
                morePaigeItems.add(root);
            }
        }
        return morePaigeItems;
    }

    public interface OnMenuClickListener {
        void onClick(MenuEntity item);
    }
}
