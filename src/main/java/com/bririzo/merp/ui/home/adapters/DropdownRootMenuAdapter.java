/*
 * Lists the root menu items that pass the MenuExceptions filter and draws each as an icon and a
 * name. It highlights the row whose position equals mActiveMenu. The list is read from the
 * database in the constructor and read again on every notifyDataSetChanged, so the rows always
 * reflect the current menu table.
 */
package com.bririzo.merp.ui.home.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.orm.DatabaseTools;
import com.bririzo.merp.orm.entity.MenuEntity;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.ui.home.IconGrid;
import com.bririzo.merp.ui.util.MenuExceptions;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class DropdownRootMenuAdapter extends BaseAdapter {

    private final Context mContext;

    private List<MenuEntity> mMenuEntities = new ArrayList<>();
    private int mParentHeight;
    /**
     * This is a row position, not a menu id. It starts at 0, so the first row is highlighted until
     * it is set.
     */
    private int mActiveMenu;

    public DropdownRootMenuAdapter(Context context) {
        this.mContext = context;
        for (MenuEntity menuEntity : DatabaseTools.getHelper().getMenuDao().getRootItems()) {
            if (MenuExceptions.checkMenuExeptions(menuEntity.getName()))
                mMenuEntities.add(menuEntity);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloads the list from the database on the calling thread before notifying the observers.
        List<MenuEntity> entities = DatabaseTools.getHelper().getMenuDao().getRootItems();
        mMenuEntities.clear();
        for (MenuEntity menuEntity : entities) {
            if (MenuExceptions.checkMenuExeptions(menuEntity.getName()))
                mMenuEntities.add(menuEntity);
        }

        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMenuEntities.size();
    }

    @Override
    public MenuEntity getItem(int position) {
        return mMenuEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.dropdown_root_menu_item, parent, false);
        }

        MenuEntity root = getItem(position);

        ImageView itemRootIcon = (ImageView) convertView.findViewById(R.id.dropdownRootImageView);
        TextView itemRootHeader = (TextView) convertView.findViewById(R.id.dropdownRootTextView);

        // The icon is cleared first because convertView may be recycled. Without this, a row whose
        // branches set no icon would keep the previous row's image.
        itemRootIcon.setImageDrawable(null);
        // V8 and V7 servers, or an entry with no icon id, use the bundled drawable for its icon
        // module. Otherwise a non-empty icon id takes the cached bitmap.
        if (ErpService.getInstance().isV8() || ErpService.getInstance().isV7() || root.getIconId() == null) {
            if (root.getIconModule() != null) {
                itemRootIcon.setImageResource(IconGrid.getDrawableInt(root.getIconModule()));
            }
        } else if (!ValueHelper.isEmpty(root.getIconId())) {
            itemRootIcon.setImageBitmap(ErpDataService.getBitmapFromMemCache(root.getIconId()));
        }

        if (position == mActiveMenu) {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.drawer_list_selection));
        } else {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }

        itemRootHeader.setText(root.getName());
        return convertView;
    }

    public int getActiveMenu() {
        return mActiveMenu;
    }

    /**
     * Does not redraw by itself, so callers must call notifyDataSetChanged afterwards.
     */
    public void setActiveMenu(int activeMenu) {
        this.mActiveMenu = activeMenu;
    }
}
