/*
 * Renders preference headers as rows of one visually grouped card. getView inflates the given
 * layout only when no recycled row is supplied, keeps its title, summary and card views in a
 * holder stored as the row's tag, then fills them from the header at that position. The card's
 * background and margins depend on the row's place: rounded top for the first row, rounded bottom
 * for the last, square in between. Whether titles stay bold is fixed at construction.
 */
package com.bririzo.merp.ui.warehouse.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bririzo.merp.R;

import java.util.List;

public class CustomHeaderAdapter extends ArrayAdapter<PreferenceActivity.Header> {

    private LayoutInflater mInflater;
    private int mLayoutResId;
    private boolean isBoldTitle;

    /**
     * layoutResId must contain views with the ids textViewTitle, textViewSummary and itemCard; the
     * resource 0 given to the superclass goes unused because getView inflates rows itself.
     */
    public CustomHeaderAdapter(Context context, List<PreferenceActivity.Header> objects, int layoutResId, boolean isBoldTitle) {
        super(context, 0, objects);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayoutResId = layoutResId;
        this.isBoldTitle = isBoldTitle;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        HeaderViewHolder holder;

        if (view == null) {
            view = mInflater.inflate(mLayoutResId, parent, false);
            holder = new HeaderViewHolder();
            holder.title = view.findViewById(R.id.textViewTitle);
            // The normal typeface is applied only when a row is first inflated; recycled rows keep
            // it, and with isBoldTitle true the layout's own style stands.
            if (!isBoldTitle)
                holder.title.setTypeface(null, Typeface.NORMAL);
            holder.summary = view.findViewById(R.id.textViewSummary);
            holder.itemCard = view.findViewById(R.id.itemCard);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }

        PreferenceActivity.Header header = getItem(position);
        holder.title.setText(header.getTitle(getContext().getResources()));

        CharSequence summary = header.getSummary(getContext().getResources());
        // A null or empty summary collapses the summary view with GONE, and each bind resets
        // visibility both ways so a recycled row never shows a previous header's summary.
        if (!TextUtils.isEmpty(summary)) {
            holder.summary.setVisibility(View.VISIBLE);
            holder.summary.setText(summary);
        } else {
            holder.summary.setVisibility(View.GONE);
        }

        CardView itemCard = holder.itemCard;
        // The last-row test runs before the first-row test, so a one-item list, where position 0
        // is also last, gets the bottom-rounded card with margins 4, 1, 4, 12 in pixels.
        if (position == getCount() - 1) {
            itemCard.setBackgroundResource(R.drawable.card_bottom_radius);
            ((ViewGroup.MarginLayoutParams) itemCard.getLayoutParams()).setMargins(4, 1, 4, 12);
        } else if (position == 0) {
            itemCard.setBackgroundResource(R.drawable.card_top_radius);
            ((ViewGroup.MarginLayoutParams) itemCard.getLayoutParams()).setMargins(4, 12, 4, 0);
        }
        else {
            itemCard.setBackgroundResource(R.drawable.card_without_radius);
            ((ViewGroup.MarginLayoutParams) itemCard.getLayoutParams()).setMargins(4, 1, 4, 0);
        }

        // The margins were changed on the existing layout params object, so a layout pass is
        // requested for the new values to take effect on a recycled row.
        itemCard.requestLayout();
        return view;
    }

    private static class HeaderViewHolder {
        TextView title;
        TextView summary;
        CardView itemCard;
    }
}
