/*
 * ORMLite mapping for a calendar_settings row, linked to its SyncModelEntity and holding a single
 * boolean option stored in import_only_my_events.
 */
package com.bririzo.merp.orm.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "calendar_settings")
public class SyncCalendarSettings extends BaseEntity {
    public static final String FIELD_MODEL_ENTITY = "model";
    public static final String FIELD_IMPORT_ONLY_MY_EVENTS = "import_only_my_events";

    /**
     * The column named model holds the SyncModelEntity id; SyncCalendarSettingsDao.getSettings
     * filters on it.
     */
    @DatabaseField(canBeNull = false, foreign = true, columnName = FIELD_MODEL_ENTITY)
    private SyncModelEntity mModelEntity;

    @DatabaseField(columnName = FIELD_IMPORT_ONLY_MY_EVENTS)
    private boolean mImportOnlyMyEvents;

    public boolean isImportOnlyMyEvents() {
        return mImportOnlyMyEvents;
    }

    public void setImportOnlyMyEvents(boolean importOnlyMyEvents) {
        mImportOnlyMyEvents = importOnlyMyEvents;
    }

    public SyncModelEntity getModelEntity() {
        return mModelEntity;
    }

    public void setModelEntity(SyncModelEntity modelEntity) {
        mModelEntity = modelEntity;
    }
}
