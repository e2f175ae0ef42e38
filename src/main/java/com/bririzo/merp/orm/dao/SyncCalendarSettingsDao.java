/*
 * Stores and finds calendar_settings rows, each linked to one SyncModelEntity through the model
 * foreign column. Create and update write the given object, and getSettings looks a row up by its
 * model. Database errors are logged through AnalyticsUtil and swallowed, so callers see no
 * exception, and a failed lookup returns null.
 */
package com.bririzo.merp.orm.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.bririzo.merp.orm.entity.SyncCalendarSettings;
import com.bririzo.merp.orm.entity.SyncModelEntity;
import com.bririzo.merp.util.AnalyticsUtil;

import java.sql.SQLException;

public class SyncCalendarSettingsDao extends BaseDaoImpl<SyncCalendarSettings, Integer> {
    public SyncCalendarSettingsDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, SyncCalendarSettings.class);
    }

    public void createSettings(SyncCalendarSettings settings) {
        try {
            create(settings);
            // Re-reads the inserted row by id so the passed object reflects the stored values.
            refresh(settings);
        } catch (SQLException e) {
            AnalyticsUtil.shared().logError("Unable to create new record of settings.", e);
        }
    }

    public void updateSettings(SyncCalendarSettings settings) {
        try {
            update(settings);
        } catch (SQLException e) {
            AnalyticsUtil.shared().logError("Unable to update calendar settings.", e);
        }
    }

    public SyncCalendarSettings getSettings(SyncModelEntity modelEntity) {
        SyncCalendarSettings settings = null;
        try {
            QueryBuilder<SyncCalendarSettings, Integer> builder = queryBuilder();
            builder.where().eq(SyncCalendarSettings.FIELD_MODEL_ENTITY, modelEntity);
            // queryForFirst returns only the first matching row, or null when the model has no
            // settings; nothing here prevents more than one row per model.
            settings = queryForFirst(builder.prepare());
        } catch (SQLException e) {
            AnalyticsUtil.shared().logError("Unable to find settings.", e);
        }

        return settings;
    }
}
