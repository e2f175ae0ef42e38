/*
 * ORMLite data access contract for translation rows keyed by integer id, with replace-on-create
 * and a lookup by user and locale.
 */
package com.bririzo.merp.orm.dao;

import com.j256.ormlite.dao.Dao;
import com.bririzo.merp.orm.entity.TranslationEntity;
import com.bririzo.merp.orm.entity.UserAccountEntity;

public interface TranslationsDao extends Dao<TranslationEntity, Integer> {

    void createTranslation(TranslationEntity translation);

    TranslationEntity getUserTranslation(UserAccountEntity account, String language);
}
