/*
 * Shows a grid of attachment thumbnails with a delete button on every cell. Each thumbnail is
 * loaded from the server's image endpoint through the shared Volley image loader. The server URL
 * is read once in the constructor. Binding builds a per-item thumbnail address and cancels any
 * earlier load still held by a recycled holder. Taps on the picture or on the delete button go to
 * the ClickListener, together with the attachment at the holder's current adapter position.
 */
package com.bririzo.merp.ui.warehouse.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.bririzo.merp.R;
import com.bririzo.merp.model.odoo.Attachment;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.VolleyHelper;

import java.util.List;

public class ImageGridRecyclerAdapter extends RecyclerView.Adapter<ImageGridRecyclerAdapter.ViewHolder> {

    private final Context mContext;
    private final ClickListener mListener;
    private List<Attachment> mItems;
    private String url;

    public ImageGridRecyclerAdapter(Context context, List<Attachment> attachments, ClickListener listener) {
        mContext = context;
        mItems = attachments;
        mListener = listener;
        // The server URL is cached here, so a later change to the stored preference is not seen by
        // an adapter that already exists.
        url = ErpPreference.getServerUrl(mContext);
    }

    private Context getContext() {
        return mContext;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_photo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Attachment attachment = mItems.get(position);
        // The address is the cached server URL plus a fixed path; for attachment id 42 the path
        // part is /web/image/42/200x200, which asks for a 200 by 200 image.
        final String attachmentUrl = url + "/web/image/" + attachment.getId().longValue() + "/200x200";

        Log.d("Tag", "url = " + attachmentUrl);

        // A recycled holder may still have a load running for its previous item, and cancelling it
        // stops that image from landing on this cell. Clearing the drawable removes the old
        // picture until the new one arrives. The 0 resource ids mean no placeholder or error image
        // is shown.
        if (holder.mRequest != null) {
            holder.mRequest.cancelRequest();
        }
        holder.mPreview.setImageDrawable(null);
        holder.mRequest = VolleyHelper.getImageLoader().get(attachmentUrl, ImageLoader.getImageListener(holder.mPreview, 0, 0), 200, 200);

        holder.mActionDelete.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public List<Attachment> getItems() {
        return mItems;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so the same attachment gets a different id after an insert or
        // removal above it.
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView mPreview;
        ImageButton mActionDelete;
        ImageLoader.ImageContainer mRequest;

        public ViewHolder(View view) {
            super(view);

            mPreview = view.findViewById(R.id.image_preview);
            mActionDelete = view.findViewById(R.id.image_delete);

            mPreview.setOnClickListener(this);
            mActionDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while the item is being removed or a layout
            // is pending; ignoring the tap then avoids reading mItems with an invalid index.
            if(null != mListener && getAdapterPosition() != RecyclerView.NO_POSITION) {
                if (v.getId() == R.id.image_delete) {
                    mListener.onItemRemove(mItems.get(getAdapterPosition()), getAdapterPosition());
                } else {
                    mListener.onShowImage(mItems.get(getAdapterPosition()), getAdapterPosition());
                }
            }
        }
    }

    public interface ClickListener {
        void onItemClick();
        void onItemRemove(Attachment item, int position);
        void onShowImage(Attachment item, int position);
    }
}
