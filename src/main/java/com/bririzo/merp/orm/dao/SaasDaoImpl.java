/*
 * Implements SaasDao on ORMLite's BaseDaoImpl for the saas_entity table, keyed by integer ids.
 * Each method builds its own query with queryBuilder and catches database errors, logging them
 * through AnalyticsUtil instead of throwing. Callers therefore get a fallback value on failure:
 * the unsaved argument, an empty list, null, or a partial deletion. storeSaas checks for a
 * matching row before it writes; lookups and deletes go straight to the database.
 */
package com.bririzo.merp.orm.dao;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.bririzo.merp.orm.entity.SaasEntity;
import com.bririzo.merp.orm.entity.UserAccountEntity;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.ValueHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SaasDaoImpl extends BaseDaoImpl<SaasEntity, Integer> implements SaasDao {
    /**
     * The connection source comes from the caller; ORMLite can throw SQLException here if it
     * cannot set up the DAO for SaasEntity.
     */
    public SaasDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, SaasEntity.class);
    }

    @Override
    public SaasEntity storeSaas(SaasEntity saasEntity) {
        try {
            QueryBuilder<SaasEntity, Integer> qb = queryBuilder();
            // Host, database, client id and owning user together identify a connection; scope and
            // uuid are not compared, so a second sign-in to the same instance matches the first
            // row even though it carries a new random uuid.
            qb.where().eq(SaasEntity.FIELD_HOST, saasEntity.getHost())
                .and().eq(SaasEntity.FIELD_DATABASE, saasEntity.getDatabase())
                .and().eq(SaasEntity.FIELD_CLIENT_ID, saasEntity.getClientId())
                .and().eq(SaasEntity.FIELD_USER_ACCOUNT, saasEntity.getUserAccount());
            SaasEntity existOne = queryForFirst(qb.prepare());
            // A match is returned as it is and the argument is dropped, so callers must use the
            // returned object, for example its stored uuid, rather than the one they passed in.
            if (existOne != null) {
                Log.d("mERP", "Skip creation of new record. Fetch exist one: " + existOne);
                return existOne;
            }
            createOrUpdate(saasEntity);
            // Reloads the row just written so the argument reflects what the database holds.
            refresh(saasEntity);
        } catch (SQLException e) {
            AnalyticsUtil.shared().logError("SaasEntity.storeSaas", e);
        }
        // On SQLException the argument comes back unsaved, and the caller cannot tell this apart
        // from success.
        return saasEntity;
    }

    @Override
    public List<SaasEntity> findSaasInstances(UserAccountEntity user) {
        // A list is returned in every case, empty when the user has no instances or when the query
        // fails.
        List<SaasEntity> instances = new ArrayList<>();
        try {
            QueryBuilder<SaasEntity, Integer> qb = queryBuilder();
            qb.where().eq(SaasEntity.FIELD_USER_ACCOUNT, user);
            instances.addAll(query(qb.prepare()));
        } catch (Exception e) {
            AnalyticsUtil.shared().logError("SaasDao.findSaasInstances", e);
        }
        return instances;
    }

    @Override
    public SaasEntity findSaasInstance(String uuid) {
        try {
            QueryBuilder<SaasEntity, Integer> qb = queryBuilder();
            qb.where().eq(SaasEntity.FIELD_UUID, uuid);
            // Only the first match is returned; null means either that no row has this uuid or
            // that the query threw.
            return queryForFirst(qb.prepare());
        } catch (Exception e) {
            AnalyticsUtil.shared().logError("SaasDao.findSaasInstance", e);
        }
        return null;
    }

    @Override
    public void deleteInstances(SaasEntity... saasEntity) {
        // Nothing is done for an array that ValueHelper reports as empty.
        if (ValueHelper.isEmpty(saasEntity)) {
            return;
        }
        try {
            // One try wraps the whole loop, so the first failed delete skips the remaining items
            // while earlier deletions stay done.
            for (SaasEntity item : saasEntity) {
                delete(item);
            }
        } catch (Exception e) {
            AnalyticsUtil.shared().logError("SaasDao.deleteInstances", e);
        }
    }
}
