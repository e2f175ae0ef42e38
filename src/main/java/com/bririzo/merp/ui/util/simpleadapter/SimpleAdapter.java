/*
 * Binds a list of title and subtitle items to rows of Android's built-in two-line list layout. The
 * list given to the constructor is kept by reference, or an empty list replaces null. getItem
 * reads that list by position, and getView fills a recycled or newly inflated row, hiding the
 * subtitle line when it is empty.
 */
package com.bririzo.merp.ui.util.simpleadapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter showing each item's title with its subtitle below it. A row without subtitle shows
 * the title alone.
 */
public class SimpleAdapter<T extends SimpleAdapterItem> extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<T> mItems;

    public SimpleAdapter(Context context, List<T> items) {
        mInflater = LayoutInflater.from(context);
        mItems = items != null ? items : new ArrayList<T>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        T item = getItem(position);
        TextView title = view.findViewById(android.R.id.text1);
        TextView subTitle = view.findViewById(android.R.id.text2);
        title.setText(item.getTitle());
        subTitle.setText(item.getSubTitle());
        // Visibility is set both ways because a recycled row may still carry the hidden or shown
        // subtitle of another item.
        subTitle.setVisibility(TextUtils.isEmpty(item.getSubTitle()) ? View.GONE : View.VISIBLE);
        return view;
    }
}
