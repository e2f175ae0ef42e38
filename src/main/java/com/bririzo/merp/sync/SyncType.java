/*
 * Lists the two sync kinds. Each pairs a sync key with a dataset name taken from the FORM or
 * CALENDAR view type; for contacts, the key names the adapter's in-progress preference flag.
 */
package com.bririzo.merp.sync;

import com.bririzo.merp.ui.util.ViewType;

import java.io.Serializable;

public enum SyncType implements Serializable {
    CONTACTS("SYNC_CONTACTS_IN_PROGRESS", ViewType.FORM.getName()),
    CALENDAR("SYNC_CALENDAR_IN_PROGRESS", ViewType.CALENDAR.getName());

    private final String mSyncKey;
    private final String mDatasetName;

    SyncType(final String syncKey, final String datasetName) {
        mSyncKey = syncKey;
        mDatasetName = datasetName;
    }

    public String getSyncKey() {
        return mSyncKey;
    }

    public String getDatasetName() {
        return mDatasetName;
    }
}
