/*
 * Declares lookups on sync_model rows by sync type, alone or together with a model name, and
 * removal of one model row.
 */
package com.bririzo.merp.orm.dao;

import com.j256.ormlite.dao.Dao;
import com.bririzo.merp.orm.entity.SyncModelEntity;
import com.bririzo.merp.sync.SyncType;

import java.util.List;

public interface SyncModelDao extends Dao<SyncModelEntity, Integer> {
    public List<SyncModelEntity> getSyncModels(SyncType type);
    public SyncModelEntity getSyncModel(SyncType type, String model);
    void deleteModel(SyncModelEntity model);
}
