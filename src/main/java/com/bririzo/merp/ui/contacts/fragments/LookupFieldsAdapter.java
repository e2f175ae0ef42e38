/*
 * A ListView adapter over the lookup fields of one calendar settings object. Every
 * notifyDataSetChanged call re-reads the list from LookupFieldsDao, the constructor included, so
 * getCount works before the first draw. Each row shows "title (fieldName)", or only the field name
 * when the title is empty.
 */
package com.bririzo.merp.ui.contacts.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.orm.dao.LookupFieldsDao;
import com.bririzo.merp.orm.entity.LookupField;
import com.bririzo.merp.orm.entity.SyncCalendarSettings;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;

public class LookupFieldsAdapter extends BaseAdapter {

    private final Context mContext;
    private final LookupFieldsDao mFieldsDao;
    private final SyncCalendarSettings mSettings;
    /**
     * Replaced on each notifyDataSetChanged call and never edited in place.
     */
    private List<LookupField> mLookupFields;

    public LookupFieldsAdapter(Context context, LookupFieldsDao fieldsDao, SyncCalendarSettings settings) {
        mContext = context;
        mFieldsDao = fieldsDao;
        mSettings = settings;

        // Loads the initial list; otherwise getCount would find mLookupFields null.
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Fetches the fields before notifying, so the ListView redraws with fresh data.
        mLookupFields = mFieldsDao.getFields(mSettings);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mLookupFields.size();
    }

    @Override
    public LookupField getItem(int i) {
        return mLookupFields.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids shift after a delete.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if (view == null) {
            // The row layout's root is cast to TextView below, so it must be a TextView.
            view = LayoutInflater.from(mContext).inflate(R.layout.list_item_lookup_field, viewGroup, false);
        }

        LookupField field = getItem(i);

        String title = field.getFieldTitle();
        String fieldText = ValueHelper.isEmpty(title) ? field.getFieldName() : String.format("%1$s (%2$s)", title, field.getFieldName());

        ((TextView)view).setText(fieldText);

        return view;
    }
}
