/*
 * Shows the caller's photo list as a grid with an add cell after the last photo. getItemCount adds
 * one to the photo count, and getItemViewType treats any position at or past that count as the add
 * cell. A null list gives just the add cell. A photo cell shows a Bitmap directly, or loads a Uri
 * through Picasso as a square thumbnail. Each holder sends its taps to the ClickListener, which
 * gets the item and its current adapter position; the caller changes the list and notifies the
 * adapter.
 */
package com.bririzo.merp.ui.warehouse.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Grid of photos picked on the device (content Uris or camera Bitmaps), followed by one "add"
 * cell. Tapping the add cell, a photo or its delete button is forwarded to the ClickListener; the
 * list itself is owned and changed by the caller.
 */
public class PhotoGridRecyclerAdapter extends RecyclerView.Adapter<PhotoGridRecyclerAdapter.ViewHolder> {

    /**
     * Both types use the same layout; only the binding differs.
     */
    private static final int VIEW_TYPE_PHOTO = 0;
    private static final int VIEW_TYPE_ADD = 1;
    /**
     * Width and height in pixels for thumbnails loaded from a Uri.
     */
    private static final int THUMBNAIL_SIZE = 200;

    private final Context mContext;
    /**
     * May be null; photoCount then counts zero photos.
     */
    private final List<Object> mItems;
    private final ClickListener mListener;

    public PhotoGridRecyclerAdapter(Context context, List<Object> photos, ClickListener listener) {
        mContext = context;
        mItems = photos;
        mListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 photos, positions 0 to 2 are photos and position 3 is the add cell.
        return position < photoCount() ? VIEW_TYPE_PHOTO : VIEW_TYPE_ADD;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_photo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Any pending load is cancelled first, so a recycled holder does not later receive an
        // image requested for another cell.
        Picasso.with(mContext).cancelRequest(holder.mPreview);
        if (getItemViewType(position) == VIEW_TYPE_ADD) {
            // The delete button is hidden on the add cell, so only its preview can be tapped
            // there.
            holder.mActionDelete.setVisibility(View.GONE);
            holder.mPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.mPreview.setImageResource(R.drawable.ic_image_add);
            return;
        }
        Object photo = mItems.get(position);
        holder.mActionDelete.setVisibility(View.VISIBLE);
        holder.mPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (photo instanceof Bitmap) {
            holder.mPreview.setImageBitmap((Bitmap) photo);
        } else if (photo instanceof Uri) {
            // Resizing before centerCrop keeps large camera images from being decoded at full
            // size.
            Picasso.with(mContext).load((Uri) photo).resize(THUMBNAIL_SIZE, THUMBNAIL_SIZE).centerCrop()
                    .into(holder.mPreview);
        } else {
            // Items that are neither Bitmap nor Uri show an empty cell but still keep their delete
            // button.
            holder.mPreview.setImageDrawable(null);
        }
    }

    /**
     * @return the photos and the add cell
     */
    @Override
    public int getItemCount() {
        // Always at least one row, even for a null or empty list.
        return photoCount() + 1;
    }

    public List<Object> getItems() {
        return mItems;
    }

    private int photoCount() {
        return mItems == null ? 0 : mItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView mPreview;
        ImageButton mActionDelete;

        public ViewHolder(View view) {
            super(view);
            mPreview = view.findViewById(R.id.image_preview);
            mActionDelete = view.findViewById(R.id.image_delete);
            // One listener serves both views; onClick tells them apart by view id.
            mPreview.setOnClickListener(this);
            mActionDelete.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at tap time, so the position is current after earlier removals; it is
            // NO_POSITION while the holder is being laid out again.
            int position = getAdapterPosition();
            if (mListener == null || position == RecyclerView.NO_POSITION) {
                return;
            }
            // Taps on the add cell go to onItemClick, before the view id is checked.
            if (position >= photoCount()) {
                mListener.onItemClick();
            } else if (v.getId() == R.id.image_delete) {
                // The adapter does not remove the item itself; the listener must change the list
                // and notify.
                mListener.onItemRemove(mItems.get(position), position);
            } else {
                mListener.onShowAttachment(mItems.get(position), position);
            }
        }
    }

    public interface ClickListener {
        /**
         * The add cell was tapped.
         */
        void onItemClick();

        /**
         * The item is a Bitmap or Uri from the list; position is its current index there.
         */
        void onItemRemove(Object item, int position);

        /**
         * Called for a tap on a photo's preview, with the same item and index as onItemRemove.
         */
        void onShowAttachment(Object item, int position);
    }
}
