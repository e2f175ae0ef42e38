/*
 * Implements the translation DAO on ORMLite's BaseDaoImpl. Saving first deletes any row with the
 * same user and locale and then inserts the new one. Lookups return the first row that matches
 * both values. SQL errors are logged and swallowed, so callers never see an exception, and a
 * failed lookup yields null.
 */
package com.bririzo.merp.orm.dao;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.bririzo.merp.orm.entity.TranslationEntity;
import com.bririzo.merp.orm.entity.UserAccountEntity;

import java.sql.SQLException;

public class TranslationsDaoImpl extends BaseDaoImpl<TranslationEntity, Integer>
        implements TranslationsDao {

    public TranslationsDaoImpl(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, TranslationEntity.class);
    }

    @Override
    public void createTranslation(TranslationEntity translation) {
        try {
            // Remove the previous translation of this user and locale before storing the new one
            DeleteBuilder<TranslationEntity, Integer> statement = deleteBuilder();
            statement.where().eq(TranslationEntity.FIELD_USER, translation.getUser())
                    .and().eq(TranslationEntity.FIELD_LOCALE, translation.getLocale());
            statement.delete();
            // This runs only after the delete; an exception from either step goes to the catch
            // below.
            create(translation);
        } catch (SQLException ex) {
            Log.e("mERP", "Unable to create translations object", ex);
        }
    }

    @Override
    public TranslationEntity getUserTranslation(UserAccountEntity account, String language) {
        try {
            QueryBuilder<TranslationEntity, Integer> builder = queryBuilder();
            builder.where().eq(TranslationEntity.FIELD_USER, account)
                    .and().eq(TranslationEntity.FIELD_LOCALE, language);
            // queryForFirst returns null when no row matches the user and locale.
            return queryForFirst(builder.prepare());
        } catch (SQLException ex) {
            Log.e("mERP", "Unable to get translations object", ex);
            // A null result therefore means either that no row is stored or that the query failed.
            return null;
        }
    }

}
