/*
 * Feeds a ListView with mail messages. Each row is a MailMessageView, either inflated from the
 * given layout or reused from a recycled row, and it is filled with the message at that position.
 */
package com.bririzo.merp.ui.mail.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.mail.model.OEMessage;
import com.bririzo.merp.ui.mail.views.MailMessageView;

import java.util.List;

public class MailThreadAdapter extends BaseAdapter {

    private final int mLayout;
    private final Context mContext;
    private final List<OEMessage> mRecords;

    public MailThreadAdapter(Context context, List<OEMessage> records) {
        // This is the default row layout; its root must be a MailMessageView because getView casts
        // the inflated view to that type.
        this(context, records, R.layout.list_item_mail_message);
    }

    public MailThreadAdapter(Context context, List<OEMessage> records, int layout) {
        mContext = context;
        // The caller's list itself is kept, so the adapter and the caller share it.
        mRecords = records;
        mLayout = layout;
    }

    @Override
    public int getCount() {
        return mRecords.size();
    }

    @Override
    public OEMessage getItem(int position) {
        return mRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MailMessageView mailMessageView = (MailMessageView)
                (convertView == null ? LayoutInflater.from(mContext).inflate(mLayout, parent, false) : convertView);
        mailMessageView.setMessage(getItem(position), true);
        return mailMessageView;
    }
}
