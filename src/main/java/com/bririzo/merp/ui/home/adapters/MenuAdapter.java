/*
 * Backs an expandable list in which the groups are the direct children of mMenu. A group's child
 * rows are all of its descendants, flattened depth-first in the constructor and stored in
 * mChildren under that group. Descendants that have children of their own render as header rows.
 * Leaves render as clickable action rows with an optional badge, and clicks go to mActionListener.
 * The group count is read live from mMenu, but the flattened children are fixed when the adapter
 * is built.
 */
package com.bririzo.merp.ui.home.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpMenu;
import com.bririzo.merp.remote.dto.response.model.MenuBadge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Nested menu adapter.
 */
public class MenuAdapter extends BaseExpandableListAdapter {

    public interface ErpMenuActionListener {
        void onActionPressed(ErpMenu menu);
    }
    
    /**
     * Keyed by the menu id's string form, as looked up in createChildItems.
     */
    private final HashMap<String, MenuBadge> mBadges;
    /**
     * Looked up with the group objects returned by mMenu.getChildren().
     */
    private final HashMap<ErpMenu, List<ErpMenu>> mChildren;

    private final ErpMenu mMenu;
    private final Context mContext;
    private ErpMenuActionListener mActionListener;

    /**
     * Adapter constructor.
     * 
     * @param menu Menu holder which contain root submenu containers.
     * @param badges Menu badges labels.
     * @param context Context instance.
     */
    public MenuAdapter(ErpMenu menu, HashMap<String, MenuBadge> badges, Context context) {
        mMenu = menu;
        mBadges = badges;
        mContext = context;

        mChildren = new HashMap<>();
        for (ErpMenu rootItem : menu.getChildren()) {
            mChildren.put(rootItem, getChildrenRecursive(rootItem));
        }
    }
    
    @Override
    public int getGroupCount() {
        return mMenu.getChildren().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ErpMenu root = mMenu.getChildren().get(groupPosition);
        List<ErpMenu> children = mChildren.get(root);

        // A group missing from the map counts as having no children.
        return children == null ? 0 : children.size();
    }

    /**
     * Fill menu tree with all submenu items plain.
     * 
     * @param current Current menu entry.
     * @return List of all submenus with spare tree structure.
     */
    private List<ErpMenu> getChildrenRecursive(ErpMenu current) {
        // Pre-order: a group with children B (holding B1 and B2) and C yields [B, B1, B2, C], so
        // each nested container's header comes before its own items.
        List<ErpMenu> children = new ArrayList<>(); 
        
        for(ErpMenu child : current.getChildren()) {
            children.add(child);
            children.addAll(getChildrenRecursive(child));
        }
        
        return children;
    }

    @Override
    public ErpMenu getGroup(int groupPosition) {
        return mMenu.getChildren().get(groupPosition);
    }

    @Override
    public ErpMenu getChild(int groupPosition, int childPosition) {
        ErpMenu label = mMenu.getChildren().get(groupPosition);
        return mChildren.get(label).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are unique only within a group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_menu_root, parent, false);
        }

        ErpMenu item = getGroup(groupPosition);

        CheckedTextView itemLabel = (CheckedTextView) convertView.findViewById(R.id.menu_root);
        itemLabel.setText(item.getName());
        // The click handler reads the item from the tag, so a recycled view always reports the
        // item it currently shows.
        itemLabel.setTag(item);

        /**
         * Check if label is group or action.
         * If item has sub-childs return null to make it not clickable.
         * Otherwise return list item listener or action fire listener from activity.
         */
        View.OnClickListener itemListener = null;
        // A group with children gets no listener and is made non-clickable, so the touch reaches
        // the list row, which expands or collapses the group. A childless group is an action: it
        // notifies the listener and toggles its checked state.
        if(item.getChildren().isEmpty()) {
            itemListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActionListener != null) {
                        mActionListener.onActionPressed((ErpMenu) v.getTag());
                    }
                    
                    // Toggle checked state
                    CheckedTextView label = (CheckedTextView) v;
                    label.setChecked(!label.isChecked());
                }
            };
        }
        itemLabel.setOnClickListener(itemListener);
        itemLabel.setClickable(itemListener != null);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_sub_menu_root, parent, false);
        }

        ErpMenu current = getChild(groupPosition, childPosition);

        ViewGroup layout = (ViewGroup) convertView;
        // A recycled row still holds the views inflated for its previous child, so they are
        // removed before new ones are built.
        layout.removeAllViews();
        createChildItems(current, layout, inflater);

        // A separator is appended after the last child of each group.
        if (isLastChild(groupPosition, childPosition)){
            inflater.inflate(R.layout.list_item_menu_root_separator, layout, true);
        }

        return convertView;
    }

    /**
     * Check is current item is last child in the group.
     */
    private boolean isLastChild(int groupPosition, int childPosition) {
        ErpMenu label = mMenu.getChildren().get(groupPosition);
        List<ErpMenu> items = mChildren.get(label);
        // Compares against the flattened child list, so the last descendant in pre-order counts as
        // last.
        if (items.size() - 1 == childPosition) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the layout of a single menu entry to the root layout:
     * a header for submenu containers, a clickable action row otherwise.
     * 
     * @param current Current menu entry, from root.
     * @param root Current root layout.
     * @param inflater LayoutInflater instance.
     */
    private void createChildItems(ErpMenu current, ViewGroup root, LayoutInflater inflater) {

        // A container gets a plain header row. A leaf gets an action row with a badge and a click
        // handler.
        if (current.getChildren().size() > 0) {
            View layout = inflater.inflate(R.layout.list_item_sub_menu, root, false);
            TextView headerLabel = (TextView) layout.findViewById(R.id.label_sm_menu_title);
            headerLabel.setText(current.getName());
            root.addView(layout);
        } else {
            MenuBadge label = null;
            if (current.getId() != null) {
                label = mBadges.get(current.getId().toString());
            }
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.list_item_sub_menu_action, root, false);
            
            TextView itemName = (TextView) layout.findViewById(R.id.title);
            TextView badge = (TextView) layout.findViewById(R.id.badge);
            
            // The badge shows only for an enabled badge with a counter above 0. For example, a
            // counter of 3 shows "3", while 0 hides the badge.
            if (label != null && label.getEnabled() && label.getCounter().intValue() > 0) {
                badge.setText(label.getCounter().toString());
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setText(null);
                badge.setVisibility(View.GONE);
            }
            itemName.setText(current.getName());
            layout.setTag(current);
            root.addView(layout);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActionListener != null) {
                        mActionListener.onActionPressed((ErpMenu) v.getTag());
                    }
                }
            });
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Clicks are handled by the listeners on the inflated rows, not by list selection.
        return false;
    }
    
    /**
     * With a null listener, action clicks do nothing beyond toggling a group label's checked
     * state.
     */
    public void setActionListener(ErpMenuActionListener actionListener) {
        this.mActionListener = actionListener;
    }
}
