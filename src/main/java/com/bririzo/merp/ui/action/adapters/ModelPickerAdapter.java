package com.bririzo.merp.ui.action.adapters;

import android.content.Context;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.commonsware.cwac.adapter.EndlessAdapter;

import java.util.List;

/**
 * Records found by a name search, shown by name. Pages come through {@link #setPortion(List)}
 * and {@link #appendCachedData()}.
 */
public class ModelPickerAdapter extends ArrayAdapter<ErpIdPair> implements EndlessAdapter {

    private List<ErpIdPair> mPortion;

    public ModelPickerAdapter(Context context) {
        this(context, android.R.layout.simple_list_item_1);
    }

    /**
     * @param rowLayout a row layout whose root is a TextView, such as
     *                  {@code android.R.layout.simple_list_item_multiple_choice}
     */
    public ModelPickerAdapter(Context context, int rowLayout) {
        super(context, rowLayout);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ErpIdPair pair = getItem(position);
        if (view instanceof TextView && pair != null) {
            ((TextView) view).setText(pair.getValue());
        }
        return view;
    }

    /**
     * @param portion the page to add on the next {@link #appendCachedData()}
     */
    public void setPortion(List<ErpIdPair> portion) {
        mPortion = portion;
    }

    @Override
    public boolean cacheInBackground() {
        // Pages are requested by the wrapping adapter.
        return false;
    }

    @Override
    public void appendCachedData() {
        if (mPortion == null) {
            return;
        }
        addAll(mPortion);
        mPortion = null;
    }
}
