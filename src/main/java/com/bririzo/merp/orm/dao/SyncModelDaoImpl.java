/*
 * ORMLite implementation of SyncModelDao for the sync_model table. Lookups filter on the sync_type
 * column and, for a single model, also on the model column; failures are logged with Android Log
 * under "mERP" and yield an empty list, null or no change.
 */
package com.bririzo.merp.orm.dao;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.bririzo.merp.orm.entity.SyncModelEntity;
import com.bririzo.merp.sync.SyncType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SyncModelDaoImpl extends BaseDaoImpl<SyncModelEntity, Integer> implements SyncModelDao {
    public SyncModelDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, SyncModelEntity.class);
    }

    @Override
    public List<SyncModelEntity> getSyncModels(SyncType type) {
        List<SyncModelEntity> list = new ArrayList<>();
        try {
            QueryBuilder<SyncModelEntity, Integer> builder = queryBuilder();
            builder.where().eq(SyncModelEntity.FIELD_SYNC_TYPE, type);
            // Sorted ascending by the Id column so the list keeps the same order between calls.
            builder.orderBy("Id", true);
            list.addAll(query(builder.prepare()));
        } catch (Exception e) {
            Log.e("mERP", "Unable to fetch models", e);
        }

        return list;
    }

    @Override
    public SyncModelEntity getSyncModel(SyncType type, String model) {
        try {
            QueryBuilder<SyncModelEntity, Integer> builder = queryBuilder();
            // Both conditions must hold; only the first match is returned, and null when none
            // matches or the query fails.
            builder.where().eq(SyncModelEntity.FIELD_SYNC_TYPE, type).and().eq(SyncModelEntity.FIELD_MODEL, model);
            return queryForFirst(builder.prepare());
        } catch (Exception e) {
            Log.e("mERP", "Unable to fetch model", e);
        }

        return null;
    }

    @Override
    public void deleteModel(SyncModelEntity model) {
        try {
            // Deletes the row by its id; this method itself does nothing to the sync_fields or
            // calendar_settings rows that refer to the model.
            delete(model);
        } catch (SQLException e) {
            Log.e("mERP", "Unable to delete model [" + model.getModel() + "]", e);
        }
    }
}
