/*
 * Data access for lookup_fields rows, each tied to one calendar settings record through the
 * settings_id foreign column. Callers add or remove single rows, read the rows or only their field
 * names for one settings record, or clear all rows for it. Every method catches the database
 * error, reports it through AnalyticsUtil and carries on, so a failure shows up as an empty
 * collection or a no-op rather than an exception.
 */
package com.bririzo.merp.orm.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.bririzo.merp.orm.entity.LookupField;
import com.bririzo.merp.orm.entity.SyncCalendarSettings;
import com.bririzo.merp.util.AnalyticsUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LookupFieldsDao extends BaseDaoImpl<LookupField, Integer> {
    public LookupFieldsDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, LookupField.class);
    }

    public void createField(LookupField field) {
        try {
            create(field);
            // After the insert, refresh re-reads the stored row by its id, so the caller's object
            // matches what the database now holds.
            refresh(field);
        } catch (SQLException e) {
            AnalyticsUtil.shared().logError("Unable to create new record of lookup field.", e);
        }
    }

    public void deleteField(LookupField field) {
        try {
            delete(field);
        } catch (SQLException e) {
            AnalyticsUtil.shared().logError("Unable to delete record of lookup field.", e);
        }
    }

    public List<LookupField> getFields(SyncCalendarSettings settings) {
        List<LookupField> fields = new ArrayList<>();
        try {
            // ORMLite matches the foreign column by the settings object's id; on failure the list
            // stays empty.
            fields.addAll(queryForEq(LookupField.FIELD_SETTINGS, settings));
        } catch (SQLException e) {
            AnalyticsUtil.shared().logError("Unable to fetch fields for calendar settings.", e);
        }

        return fields;
    }

    public Set<String> getFieldNames(SyncCalendarSettings settings) {
        Set<String> fields = new HashSet<>();
        try {
            // The settings id is written straight into the raw SQL text, and only column 0 of each
            // result row, the field name, is kept; the HashSet drops duplicate names. A null
            // settings throws inside the try, is caught as Exception and yields an empty set.
            GenericRawResults<String[]> result = queryRaw("select " + LookupField.FIELD_NAME + " from "
                    + "lookup_fields" + " where " + LookupField.FIELD_SETTINGS + " = " + settings.getId());
            for (String[] res : result.getResults()) {
                fields.add(res[0]);
            }
        } catch (Exception e) {
            AnalyticsUtil.shared().logError("Unable to fetch raw field names.", e);
        }

        return fields;
    }

    public void deleteAllFields(SyncCalendarSettings settings) {
        try {
            // Removes every row for the settings in one DELETE statement instead of loading and
            // deleting rows one by one.
            DeleteBuilder<LookupField, Integer> builder = deleteBuilder();
            builder.where().eq(LookupField.FIELD_SETTINGS, settings);
            delete(builder.prepare());
        } catch (SQLException e) {
            AnalyticsUtil.shared().logError("Unable to delete fields for calendar settings.", e);
        }
    }
}
