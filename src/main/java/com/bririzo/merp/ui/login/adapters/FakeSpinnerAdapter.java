/*
 * Supplies string rows for a list-style picker from a raw list, inflating the row layout for each
 * position and keeping a separately set active index that starts at 0.
 */
package com.bririzo.merp.ui.login.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririzo.merp.R;

import java.util.ArrayList;

public class FakeSpinnerAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Elements are cast to String on read, so a non-string element throws ClassCastException in
     * getItem or getView.
     */
    private ArrayList mBases;
    /**
     * Only stored and returned here; nothing in this adapter reads it when drawing rows.
     */
    private int activeItem;

    public FakeSpinnerAdapter(Context context, ArrayList bases) {
        mContext = context;
        mBases = bases;
        activeItem = 0;
    }

    @Override
    public int getCount() {
        return mBases.size();
    }

    @Override
    public String getItem(int position) {
        return (String) mBases.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, whatever convertView holds.
        View rowView = inflater.inflate(R.layout.item_fake_spinner, parent, false);

        TextView textView = (TextView) rowView.findViewById(R.id.textFakeItem);
        textView.setText((String) mBases.get(position));

        return rowView;
    }

    public void setActiveItem(int position){
        this.activeItem = position;
    }

    public int getActiveItem(){
        return this.activeItem;
    }
}
