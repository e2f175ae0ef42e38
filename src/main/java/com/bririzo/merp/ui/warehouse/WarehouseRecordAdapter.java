/*
 * Shows plain records as list rows and opens one record in a server-defined form. setData copies
 * the given records into the adapter's own list and redraws. Each bind asks the RowBinder for the
 * three texts, hides the empty ones and sends taps back to the binder. openRecordForm is separate
 * from the list: it shows a progress dialog and loads the model's FORM definition through
 * CacheDataHelper. On success it starts ViewModelActivity with a FormViewBuilder made from that
 * definition; on failure it shows a toast.
 */
package com.bririzo.merp.ui.warehouse;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.ViewModelActivity;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of plain records (title, details, state) for the warehouse list screens, and the opening
 * of a record in the read-only form of the full client.
 */
class WarehouseRecordAdapter extends RecyclerView.Adapter<WarehouseRecordAdapter.ViewHolder> {

    /**
     * Tells what a row shows and what a tap does.
     */
    interface RowBinder {
        String getTitle(ErpRecord record);

        String getSubtitle(ErpRecord record);

        String getState(ErpRecord record);

        void onClick(ErpRecord record);
    }

    /**
     * The adapter's own copy of the rows, so changes to the list passed to setData show only after
     * the next setData call.
     */
    private final List<ErpRecord> mRecords = new ArrayList<>();
    private final RowBinder mBinder;

    WarehouseRecordAdapter(RowBinder binder) {
        mBinder = binder;
    }

    /**
     * A null list clears the rows; a full redraw follows because any number of rows may have
     * changed.
     */
    void setData(List<? extends ErpRecord> records) {
        mRecords.clear();
        if (records != null) {
            mRecords.addAll(records);
        }
        notifyDataSetChanged();
    }

    /**
     * The adapter's own list is returned, so a caller that changes it must notify the adapter
     * itself.
     */
    List<ErpRecord> getItems() {
        return mRecords;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_warehouse_record, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Held in a final local so the click listener keeps the record bound here, not whatever
        // sits at this position later.
        final ErpRecord record = mRecords.get(position);
        holder.bind(holder.mTitle, mBinder.getTitle(record));
        holder.bind(holder.mSubtitle, mBinder.getSubtitle(record));
        holder.bind(holder.mState, mBinder.getState(record));
        // The listener is set again on each bind because holders are recycled between records.
        holder.itemView.setOnClickListener(v -> mBinder.onClick(record));
    }

    @Override
    public int getItemCount() {
        return mRecords.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final TextView mSubtitle;
        final TextView mState;

        ViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.record_title);
            mSubtitle = view.findViewById(R.id.record_subtitle);
            mState = view.findViewById(R.id.record_state);
        }

        /**
         * A null or empty text collapses the view (GONE), so a row with no subtitle or state
         * leaves no blank gap.
         */
        void bind(TextView view, String text) {
            view.setText(text);
            view.setVisibility(ValueHelper.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Opens a record in the read-only form view that the server defines for its model.
     */
    static void openRecordForm(final Activity activity, final String model, final ErpId id) {
        final android.app.ProgressDialog dialog = DialogUtil.showProgress(R.string.warehouse_list_opening, activity);
        // The dialog is closed in both callbacks, so it never stays open whether the load succeeds
        // or fails.
        CacheDataHelper.getInstance().loadDatasetDefinition(activity, model, null, ViewType.FORM.getName(), null,
                new CacheDataHelper.DatasetLoadListener() {
                    @Override
                    public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> fields) {
                        DialogUtil.hideDialog(dialog);
                        // If the activity is closing by the time the definition arrives, nothing
                        // is started.
                        if (activity.isFinishing()) {
                            return;
                        }
                        FormViewBuilder builder = FormViewBuilder.builderFromTemplate(dataset);
                        Intent intent = ViewModelActivity.newInstance(activity, id, model, builder, false, null, true);
                        activity.startActivity(intent);
                    }

                    @Override
                    public void failedToLoad() {
                        DialogUtil.hideDialog(dialog);
                        DialogUtil.showWrongToast(activity, activity.getString(R.string.warehouse_list_open_failed));
                    }
                });
    }
}
