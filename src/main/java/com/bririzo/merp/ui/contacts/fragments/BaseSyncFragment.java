/*
 * Shows the sync models stored for one sync type as a list with per-model enable toggles, plus a
 * sync button whose state follows a shared preference. Subclasses supply the type, the preference
 * key, the sync action and the clean and delete work. This class loads the DAOs in
 * onActivityCreated, builds the adapter from them, and releases the database helper in
 * onDestroyView. Tapping a row opens field setup or the add-model screen, and long-pressing offers
 * clean or delete. Progress broadcasts for the same type update a label through a main-thread
 * handler.
 */
package com.bririzo.merp.ui.contacts.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bririzo.merp.R;
import com.bririzo.merp.orm.DatabaseHelper;
import com.bririzo.merp.orm.dao.SyncFieldDao;
import com.bririzo.merp.orm.dao.SyncModelDao;
import com.bririzo.merp.orm.entity.SyncModelEntity;
import com.bririzo.merp.sync.SyncType;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.ValueHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseSyncFragment extends BaseFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final int MSG_REFRESH_LABEL = 1;

    private ListView mList;
    private View mSyncButton;
    private SyncModelDao mModelDao;
    private SyncFieldDao mFieldDao;
    private BroadcastReceiver mReceiver;
    private TextView mProgressLabel;
    
    /**
     * Runs on the main looper so label text can be set from messages posted by the receiver;
     * msg.obj holds the broadcast's message string.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_LABEL:
                    if (mProgressLabel != null) {
                        String message = msg.obj.toString();
                        mProgressLabel.setText(message);
                    }
                    break;
            }
        }
    };

    public BaseSyncFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sync_generic, container, false);
        mList = (ListView) rootView.findViewById(R.id.list);
        mSyncButton = rootView.findViewById(R.id.btn_sync);
        mSyncButton.setOnClickListener(createOnSyncListener());

        mProgressLabel = (TextView) rootView.findViewById(R.id.progress_label);

        return rootView;
    }

    protected abstract SyncType getSyncType();

    protected abstract View.OnClickListener createOnSyncListener();

    protected AddCustomModelFragment getNewModelFragment() {
        return AddCustomModelFragment.newInstance(getSyncType());
    }

    /**
     * Builds one row per stored model for this type, in DAO order, none flagged as the create
     * item. When canCreateNewModel is true, a final row labelled with the add-custom-model string
     * is appended, with a null subtitle and model name and isCreateItem set. For two stored models
     * with creation allowed, the list holds three rows, the last opening AddCustomModelFragment.
     */
    protected ArrayList<SyncEntity> getAdapterItems() {
        ArrayList<SyncEntity> syncEntities = new ArrayList<>();
        List<SyncModelEntity> syncModels = mModelDao.getSyncModels(getSyncType());
        for (SyncModelEntity syncModelEntity : syncModels) {
            syncEntities.add(new SyncEntity(syncModelEntity.getTitle(),
                    syncModelEntity.getDescription(),
                    syncModelEntity.getModel(),
                    syncModelEntity.isCanRemove(),
                    false));
        }
        if (canCreateNewModel()) {
            syncEntities.add(new SyncEntity(getString(R.string.add_custom_model), null, null, false, true));
        }
        return syncEntities;
    }

    protected abstract String getSyncKey();
    protected abstract boolean canCreateNewModel();

    /**
     * The button is usable only while the preference for getSyncKey reports no sync in progress.
     */
    protected boolean isSyncButtonEnabled(Context context) {
        return !ErpPreference.isSyncInProgress(context, getSyncKey());
    }

    private AdapterView.OnItemLongClickListener createItemLongClickListener() {
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // While a sync runs, long-press is ignored and returns false, so the event is not
                // consumed.
                if(ErpPreference.isSyncInProgress(getActivity(), getSyncKey())) {
                    return false;
                }
                final SyncEntity entity = (SyncEntity) adapterView.getAdapter().getItem(position);
                // Removable models get both clean and delete, other model rows get clean only, and
                // the create row offers nothing and returns false.
                if (entity.mCanRemove) {
                    showCleanAndDeleteDialog(entity, true, true);
                    return true;
                } else if (!entity.mIsCreateItem) {
                    showCleanAndDeleteDialog(entity, true, false);
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Item positions depend on which options were added: with both, index 0 is clean and 1 is
     * delete; with clean only, index 0 is clean.
     */
    private void showCleanAndDeleteDialog(final SyncEntity entity, final boolean showClean, final boolean showDelete) {

        final List<String> itemStrings = new ArrayList<>();
        if (showClean) {
            itemStrings.add(getString(R.string.format_clean_sync_model, entity.mName));
        }
        if (showDelete) {
            itemStrings.add(getString(R.string.format_delete_sync_model, entity.mName));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Set the dialog title
        builder.setTitle(null);
        // Specify the list items and the listener through which to receive
        // callbacks when an item is selected
        builder.setItems(itemStrings.toArray(new String[itemStrings.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Runnable runnable;
                // The clean and delete work is started on a new thread. The delete branch first
                // removes the model's fields and then the model row on this thread, and rebuilds
                // the list before that thread starts.
                if (which == 0 && showClean) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            createCleanRunnable(entity.mModelName);
                        }
                    };
                } else if (showDelete) {
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            createDeleteRunnable(entity.mModelName);
                        }
                    };
                    SyncModelEntity modelEntity = mModelDao.getSyncModel(getSyncType(), entity.mModelName);
                    // Fields are deleted before the model they belong to.
                    mFieldDao.deleteModelFields(modelEntity);
                    mModelDao.deleteModel(modelEntity);
                    initListView();
                } else {
                    return;
                }
                new Thread(runnable).start();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    protected abstract void createCleanRunnable(String modelName);

    protected abstract void createDeleteRunnable(String modelName);

    /**
     * Replaces the adapter with a fresh item list on each call, which is how the list reflects
     * deletions. Row taps are wired only when both DAOs loaded; long-press is always wired.
     */
    private void initListView() {
        mList.setAdapter(new SyncAdapter(getActivity(), getAdapterItems()));
        if (mFieldDao != null && mModelDao != null) {
            mList.setOnItemClickListener(createItemClickListener());
        }
        mList.setOnItemLongClickListener(createItemLongClickListener());
    }

    protected AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                SyncEntity entity = (SyncEntity) adapterView.getAdapter().getItem(position);
                // The create row opens the add-model screen; any other row goes to itemClicked,
                // which subclasses can override.
                if (entity.mIsCreateItem) {
                    pushFragment(getNewModelFragment());
                } else {
                    itemClicked(entity);
                }
            }
        };
    }

    /**
     * By default, opens field setup for the row's model under this sync type.
     */
    protected void itemClicked(SyncEntity entity) {
        pushFragment(SyncFieldsSetupFragment.newInstance(this.getSyncType(), entity.getModelName()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A failure here is logged and leaves the DAO fields unset; the click wiring and the
        // toggle enabling check for that before using them.
        try {
            DatabaseHelper dbHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
            mModelDao = dbHelper.getSyncModelDao();
            mFieldDao = dbHelper.getSyncFieldDao();
        } catch (Exception e) {
            AnalyticsUtil.shared().logError("Unable to get field dao.", e);
        }
        initListView();

        updateSyncButtonState(getActivity());

        // This registration is undone in onDestroyView, so the listener lives from activity
        // creation until the view is destroyed.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        Context context = getActivity();
        // With no activity attached there is nothing to update, so the change is dropped.
        if (context == null) {
            return;
        }
        // Only the key named by getSyncKey matters; changes to other preferences are ignored.
        if (getSyncKey().equals(s)) {
            updateSyncButtonState(context);
        }
    }

    private void updateSyncButtonState(Context context) {
        if (mSyncButton != null) {
            mSyncButton.setEnabled(isSyncButtonEnabled(context));
            // The progress label is visible exactly while the button is disabled, that is, while a
            // sync is running.
            mProgressLabel.setVisibility(mSyncButton.isEnabled() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        // Balances the getHelper in onActivityCreated so the helper's usage count drops back.
        OpenHelperManager.releaseHelper();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mReceiver != null) {
            BroadcastUtil.unRegisterReceiver(getActivity(), mReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is created once, kept across pause and resume, and re-registered in each
        // onResume, so it listens only while the fragment is resumed.
        if (mReceiver == null) {
            mReceiver = createProgressReceiver();
        }
        BroadcastUtil.registerProgressReceiver(getActivity(), mReceiver);
    }

    private BroadcastReceiver createProgressReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other sync types are ignored. Each matching one cancels any
                // pending label update and schedules a new one 20 ms later, so a burst of progress
                // messages shows only the latest.
                Serializable syncType = intent.getSerializableExtra("BC_PROGRESS_TYPE");
                if (getSyncType().equals(syncType)) {
                    String message = intent.getStringExtra("BC_PROGRESS_MESSAGE");
                    mHandler.removeMessages(MSG_REFRESH_LABEL);
                    Message msg = Message.obtain(mHandler, MSG_REFRESH_LABEL, message);
                    mHandler.sendMessageDelayed(msg, 20);
                }
            }
        };
    }

    /**
     * Row model for the list: a display name, an optional subtitle, the model name, whether the
     * model may be deleted, and whether the row is the add-model entry. toString returns the name.
     */
    protected class SyncEntity implements Serializable {
        private final String mName;
        private final String mSubTitle;
        private final String mModelName;
        private final boolean mCanRemove;
        private final boolean mIsCreateItem;

        public SyncEntity(String name, String subTitle, String modelName, boolean canRemove, boolean isCreateItem) {
            this.mName = name;
            this.mSubTitle = subTitle;
            this.mModelName = modelName;
            this.mCanRemove = canRemove;
            this.mIsCreateItem = isCreateItem;
        }

        @Override
        public String toString() {
            return mName;
        }

        public String getName() {
            return mName;
        }

        public String getSubTitle() {
            return mSubTitle;
        }

        public String getModelName() {
            return mModelName;
        }

        public boolean isCanRemove() {
            return mCanRemove;
        }

        public boolean isIsCreateItem() {
            return mIsCreateItem;
        }
    }

    /**
     * Adapter over a fixed list of rows; the item id is simply the position.
     */
    protected class SyncAdapter extends BaseAdapter {

        private final Context mContext;
        private final LayoutInflater mInflater;
        private final ArrayList<SyncEntity> mItems;

        public SyncAdapter(Context context, ArrayList<SyncEntity> items) {
            mContext = context;
            mItems = items;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public SyncEntity getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view != null ? view : mInflater.inflate(R.layout.list_item_sync_item, viewGroup, false);

            final SyncEntity item = getItem(i);

            TextView titleTextView = (TextView) v.findViewById(R.id.title);
            TextView subTitleTextView = (TextView) v.findViewById(R.id.sub_title);
            final ToggleButton checkbox = (ToggleButton) v.findViewById(R.id.toggle_button);

            titleTextView.setText(item.mName);
            subTitleTextView.setText(item.mSubTitle);

            // Rows whose subtitle ValueHelper reports empty hide the subtitle view.
            subTitleTextView.setVisibility(ValueHelper.isEmpty(item.mSubTitle) ? View.GONE : View.VISIBLE);

            checkbox.setVisibility(item.mIsCreateItem ? View.GONE : View.VISIBLE);
            // The old listener is cleared before setChecked, so loading the stored state into a
            // recycled view does not fire it, which would rewrite the preference and push a
            // fragment.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(ErpPreference.isSyncModelEnabled(mContext, item.mModelName));
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!item.mIsCreateItem) {
                        ErpPreference.setSyncModelEnabled(getActivity(), item.mModelName, isChecked);
                        if (isChecked) {
                            // Turning a model on also opens its field setup screen; turning it off
                            // only stores the flag.
                            itemClicked(item);
                        }
                    }
                }
            });
            // The toggle starts disabled and is enabled only when the model exists for this type
            // and has at least one stored sync field, so models without fields cannot be switched
            // from the list.
            checkbox.setEnabled(false);
            if (mFieldDao != null && mModelDao != null && !item.mIsCreateItem) {
                SyncModelEntity entity = mModelDao.getSyncModel(getSyncType(), item.getModelName());
                if (entity != null) {
                    if (!mFieldDao.getSyncFields(entity).isEmpty()) {
                        checkbox.setEnabled(true);
                    }
                }
            }
            return v;
        }
    }
}
