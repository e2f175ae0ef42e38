/*
 * Lists records as rows built by TreeViewBuilder, binding each recycled TreeRow to its record with
 * a fresh empty map. Each row also receives the shared toolbar, but only when that toolbar exists
 * and is not empty; otherwise it gets null. Records are added in batches: setPortion stores a list
 * and appendCachedData appends it.
 */
package com.bririzo.merp.ui.action.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.commonsware.cwac.adapter.EndlessAdapter;
import com.bririzo.merp.R;
import com.bririzo.merp.model.toolbar.Toolbar;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.tree.TreeRow;
import com.bririzo.merp.ui.util.tree.TreeViewBuilder;

import java.util.HashMap;
import java.util.List;

public class TreeAdapter extends ArrayAdapter<ErpRecord> implements EndlessAdapter {
    private final TreeViewBuilder mBuilder;
    private List<ErpRecord> mPortion;
    private final Toolbar mToolbar;

    public TreeAdapter(Context context, TreeViewBuilder builder, Toolbar toolbar) {
        super(context, R.layout.list_item_tree);
        mBuilder = builder;
        mToolbar = toolbar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mBuilder.createView(getContext(), parent);
        }

        // Relies on the builder's createView returning a TreeRow.
        TreeRow row = (TreeRow) convertView;
        row.setData(getItem(position), new HashMap<>());
        // The toolbar argument is passed on every bind, null included, so a recycled row never
        // keeps an earlier decision.
        row.setToolbar(isToolbarAvailable() ? mToolbar : null);

        return convertView;
    }

    private boolean isToolbarAvailable() {
        return mToolbar != null && !mToolbar.isEmpty();
    }

    @Override
    public boolean cacheInBackground() {
        // Returns false without loading anything; rows come only from setPortion.
        return false;
    }

    @Override
    public void appendCachedData() {
        // The stored portion is kept after appending, so a repeated call adds the same records
        // twice.
        if (mPortion == null) {
            return;
        }

        for (ErpRecord record : mPortion) {
            add(record);
        }
    }

    public void setPortion(List<ErpRecord> mPortion) {
        this.mPortion = mPortion;
    }
}
