/*
 * Declares the storage operations for saved SaaS connections: save one without creating
 * duplicates, list those of a user account, look one up by uuid, and delete several at once.
 */
package com.bririzo.merp.orm.dao;

import com.bririzo.merp.orm.entity.SaasEntity;
import com.bririzo.merp.orm.entity.UserAccountEntity;

import java.util.List;

public interface SaasDao {
    SaasEntity storeSaas(SaasEntity saasEntity);

    List<SaasEntity> findSaasInstances(UserAccountEntity userAccount);

    SaasEntity findSaasInstance(String uuid);

    void deleteInstances(SaasEntity... saasEntity);
}
