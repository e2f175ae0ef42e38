/*
 * ORMLite mapping for a row of lookup_fields: a field name and title kept under one calendar
 * settings record. The column-name constants are shared with LookupFieldsDao, which uses them to
 * build its queries.
 */
package com.bririzo.merp.orm.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "lookup_fields")
public class LookupField extends BaseEntity {
    public static final String FIELD_SETTINGS = "settings_id";
    public static final String FIELD_NAME = "field_name";
    public static final String FIELD_TITLE = "field_title";

    /**
     * Stored as the settings row's id in settings_id and must not be null on insert; when loaded,
     * ORMLite fills only the id of this object unless it is refreshed.
     */
    @DatabaseField(canBeNull = false, foreign = true, columnName = LookupField.FIELD_SETTINGS)
    private SyncCalendarSettings mSettings;

    @DatabaseField(columnName = LookupField.FIELD_NAME)
    private String mFieldName;

    @DatabaseField(columnName = LookupField.FIELD_TITLE)
    private String mFieldTitle;

    public String getFieldName() {
        return mFieldName;
    }

    public void setFieldName(String fieldName) {
        mFieldName = fieldName;
    }

    public SyncCalendarSettings getSettings() {
        return mSettings;
    }

    public void setSettings(SyncCalendarSettings settings) {
        mSettings = settings;
    }

    public String getFieldTitle() {
        return mFieldTitle;
    }

    public void setFieldTitle(String fieldTitle) {
        mFieldTitle = fieldTitle;
    }
}
