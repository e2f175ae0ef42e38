/*
 * ORMLite mapping for a sync_model row: one syncable model grouped under a SyncType, with title,
 * description, model name and a can_remove flag. SyncModelDaoImpl finds rows by sync type and
 * model name, and the sync_fields and calendar_settings tables refer to these rows through foreign
 * columns.
 */
package com.bririzo.merp.orm.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bririzo.merp.sync.SyncType;

@DatabaseTable(tableName = "sync_model")
public class SyncModelEntity extends BaseEntity {
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_MODEL = "model";
    public static final String FIELD_SYNC_TYPE = "sync_type";
    public static final String FIELD_CAN_REMOVE = "can_remove";

    /**
     * Filtered on by both lookups in SyncModelDaoImpl.
     */
    @DatabaseField(columnName = FIELD_SYNC_TYPE)
    private SyncType mSyncType;

    @DatabaseField(columnName = FIELD_TITLE)
    private String mTitle;

    @DatabaseField(columnName = FIELD_DESCRIPTION)
    private String mDescription;

    /**
     * Together with the sync type, identifies the model in SyncModelDaoImpl.getSyncModel; no
     * unique constraint is declared here, so that lookup returns the first of any duplicates.
     */
    @DatabaseField(columnName = FIELD_MODEL)
    private String mModel;

    @DatabaseField(columnName = FIELD_CAN_REMOVE)
    private boolean mCanRemove;

    /**
     * No-argument constructor that ORMLite calls when building objects from query results.
     */
    public SyncModelEntity() { }

    /**
     * Sets every column declared here; the row is stored only once passed to a DAO create call.
     */
    public SyncModelEntity(SyncType type, String title, String description, String model, boolean canRemove) {
        mSyncType = type;
        mTitle = title;
        mDescription = description;
        mModel = model;
        mCanRemove = canRemove;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public SyncType getSyncType() {
        return mSyncType;
    }

    public void setSyncType(SyncType syncType) {
        mSyncType = syncType;
    }

    public boolean isCanRemove() {
        return mCanRemove;
    }

    public void setCanRemove(boolean canRemove) {
        mCanRemove = canRemove;
    }
}
