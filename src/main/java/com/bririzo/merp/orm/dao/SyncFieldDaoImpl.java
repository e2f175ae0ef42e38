/*
 * ORMLite implementation of SyncFieldDao over the sync_fields table, where each row belongs to one
 * SyncModelEntity through the model_entity column. Each method catches any Exception, logs it
 * under the "mERP" tag with Android Log and returns an empty collection or does nothing, so
 * callers never see a database failure.
 */
package com.bririzo.merp.orm.dao;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.bririzo.merp.orm.entity.SyncFieldEntity;
import com.bririzo.merp.orm.entity.SyncModelEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SyncFieldDaoImpl extends BaseDaoImpl<SyncFieldEntity, Integer> implements SyncFieldDao {
    public SyncFieldDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, SyncFieldEntity.class);
    }

    @Override
    public List<SyncFieldEntity> getSyncFields(SyncModelEntity modelEntity) {
        List<SyncFieldEntity> fields = new ArrayList<>();
        try {
            QueryBuilder<SyncFieldEntity, Integer> builder = queryBuilder();
            builder.where().eq(SyncFieldEntity.MODEL_ENTITY, modelEntity);
            // Ascending by sequence, so fields come back in their stored order; rows with
            // sequences 3, 1, 2 are returned as 1, 2, 3.
            builder.orderBy(SyncFieldEntity.SEQUENCE, true);
            fields.addAll(query(builder.prepare()));
        } catch (Exception e) {
            Log.e("mERP", "Unable to fetch models", e);
        }

        return fields;
    }

    @Override
    public void deleteModelFields(SyncModelEntity modelEntity) {
        try {
            DeleteBuilder<SyncFieldEntity, Integer> builder = deleteBuilder();
            builder.where().eq(SyncFieldEntity.MODEL_ENTITY, modelEntity);
            // Deletes all of the model's rows in a single statement.
            delete(builder.prepare());
        } catch (Exception e) {
            Log.e("mERP", "Unable to remove fields for model [" + modelEntity.getModel() + "]", e);
        }
    }

    @Override
    public Set<String> getFieldNames(SyncModelEntity modelEntity) {
        Set<String> fields = new HashSet<>();
        try {
            // The model id is placed into the raw SQL text; only column 0, the name, is read from
            // each row, and the HashSet removes duplicates.
            GenericRawResults<String[]> result = queryRaw("select " + SyncFieldEntity.FIELD_NAME + " from "
                    + "sync_fields" + " where " + SyncFieldEntity.MODEL_ENTITY + " = " + modelEntity.getId());
            for (String[] res : result.getResults()) {
                fields.add(res[0]);
            }
        } catch (Exception e) {
            Log.e("mERP", "Unable to fetch models", e);
        }

        return fields;
    }
}
