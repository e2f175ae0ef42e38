/*
 * Declares the queries on sync_fields rows kept per sync model: the ordered field list, the set of
 * field names, and removal of all fields of one model.
 */
package com.bririzo.merp.orm.dao;

import com.j256.ormlite.dao.Dao;
import com.bririzo.merp.orm.entity.SyncFieldEntity;
import com.bririzo.merp.orm.entity.SyncModelEntity;

import java.util.List;
import java.util.Set;

public interface SyncFieldDao extends Dao<SyncFieldEntity, Integer> {
    List<SyncFieldEntity> getSyncFields(SyncModelEntity modelEntity);

    void deleteModelFields(SyncModelEntity modelEntity);

    Set<String> getFieldNames(SyncModelEntity modelEntity);
}
