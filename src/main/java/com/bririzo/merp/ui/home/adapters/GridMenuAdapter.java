/*
 * Shows a caller-supplied list of menu entities as grid cells, each with an icon and a name. Icons
 * come from bundled drawables, the in-memory bitmap cache, or a Volley image request built from
 * the server's menu icon URL.
 */
package com.bririzo.merp.ui.home.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.bririzo.merp.R;
import com.bririzo.merp.orm.entity.MenuEntity;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.home.IconGrid;
import com.bririzo.merp.util.ValueHelper;
import com.bririzo.merp.util.VolleyHelper;

import java.util.List;

public class GridMenuAdapter extends BaseAdapter {
    private final Context mContext;
    private final ImageLoader imageLoader;
    private List<MenuEntity> mMenuEntities;

    public GridMenuAdapter(List<MenuEntity> items, Context context) {
        mContext = context;
        // The caller's list is kept without copying, so changes to it show after
        // notifyDataSetChanged.
        mMenuEntities = items;
        imageLoader = VolleyHelper.getImageLoader();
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
            final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.grid_item_menu_root, parent, false);
        }

        MenuEntity root = getItem(position);

        ImageView itemRootIcon = (ImageView) convertView.findViewById(R.id.rootMenuIcon);
        TextView itemRootHeader = (TextView) convertView.findViewById(R.id.rootMenuHeader);

        // V8 and V7 servers, or a null icon id, use the bundled module drawable and clear the
        // image when there is no module. A non-empty icon id takes the cached bitmap.
        if (ErpService.getInstance().isV8() || ErpService.getInstance().isV7() || root.getIconId() == null) {
            if (root.getIconModule() != null) {
                itemRootIcon.setImageResource(IconGrid.getDrawableInt(root.getIconModule()));
            } else {
                itemRootIcon.setImageDrawable(null);
            }
        } else {
            ErpId id = new ErpId();
            id.setData(root.getIconId());
            if (!ValueHelper.isEmpty(root.getIconId())) {
                itemRootIcon.setImageBitmap(ErpDataService.getBitmapFromMemCache(root.getIconId()));
            } else {
                // Reached only when the icon id is non-null but empty. The URL points at the
                // web_icon_data field of ir.ui.menu for that id.
                String iconUrl = ErpService.getInstance().getDataService().
                        createBinaryImageUrl("ir.ui.menu", "web_icon_data", id);
                // Passing 0 for both resources sets no placeholder or error image. The request is
                // for a 128 by 128 image.
                imageLoader.get(iconUrl, ImageLoader.getImageListener(itemRootIcon, 0, 0),128, 128);
            }
        }

        itemRootHeader.setText(root.getName());
        return convertView;
    }
}
