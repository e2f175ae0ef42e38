/*
 * Feeds a list view with SaaS instances, one row per item at its list position. Each row shows the
 * company name, plus the database name and URL placed into HTML-formatted string resources. When
 * the instance has a URL, the row also loads the company logo from that URL through the shared
 * Universal Image Loader singleton. The adapter holds the caller's list itself, so any change to
 * it shows after the list is notified.
 */
package com.bririzo.merp.ui.saas.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bririzo.merp.R;
import com.bririzo.merp.ui.saas.model.SaasInstance;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;

/**
 * List adapter for saas instances
 */
public class SaasInstanceAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<SaasInstance> mRecords;
    private final DisplayImageOptions mImageOptions;
    private final ImageLoader mImageLoader;

    /**
     * The base URL comes first, then the database name. For example, "host" and "db1" give
     * "host/web/binary/company_logo?dbname=db1".
     */
    private static final String SAAS_LOGO = "%1$s/web/binary/company_logo?dbname=%2$s";

    public SaasInstanceAdapter(Context context, List<SaasInstance> records) {
        mContext = context;
        mRecords = records;
        // The stub image shows while a logo is loading, and logos are cached in memory only, not
        // on disk.
        mImageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.icn_saas_instance)
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .build();
        mImageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        return mRecords.size();
    }

    @Override
    public SaasInstance getItem(int position) {
        return mRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id does not follow an item if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View cellView, ViewGroup container) {
        // A recycled row is reused as it is and only its contents are replaced. A new row is
        // inflated without being attached, because the list attaches it itself.
        if (cellView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            cellView = inflater.inflate(R.layout.list_item_saas_instance, container, false);
        }

        SaasInstance item = getItem(position);
        String companyName = item.getStringValue("company_name");
        String dbName = item.getStringValue("db_name");
        String saasUrl = item.getStringValue("url");

        TextView companyNameView = (TextView) cellView.findViewById(R.id.company_name);
        TextView dbNameView = (TextView) cellView.findViewById(R.id.db_name);
        TextView urlView = (TextView) cellView.findViewById(R.id.saas_url);
        ImageView saasLogo = (ImageView) cellView.findViewById(R.id.saas_logo);

        companyNameView.setText(companyName);
        // Html.fromHtml renders any markup in the format string around the inserted value.
        dbNameView.setText(Html.fromHtml(mContext.getString(R.string.format_saas_db_name, dbName)));
        urlView.setText(Html.fromHtml(mContext.getString(R.string.format_saas_url, saasUrl)));

        if(!ValueHelper.isEmpty(saasUrl)) {
            String logoUrl = String.format(SAAS_LOGO, saasUrl, dbName);
            mImageLoader.displayImage(logoUrl, saasLogo, mImageOptions);
        } else {
            // Setting the default icon explicitly keeps a recycled row from showing another
            // instance's logo.
            saasLogo.setImageResource(R.drawable.icn_saas_instance);
        }

        return cellView;
    }
}
