package com.bririzo.merp.orm.dao;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.bririzo.merp.orm.entity.BaseEntity;
import com.bririzo.merp.orm.entity.UserAccountEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * DAO for stored user accounts. No method throws: SQL errors are logged, reads then return an
 * empty list or null.
 */
public class UserAccountDao extends BaseDaoImpl<UserAccountEntity, Integer> {
    public UserAccountDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, UserAccountEntity.class);
    }

    /**
     * Every stored account, oldest first. Never null.
     */
    public List<UserAccountEntity> getAll() {
        List<UserAccountEntity> users = new ArrayList<>();
        try {
            QueryBuilder<UserAccountEntity, Integer> builder = queryBuilder();
            builder.orderBy(BaseEntity.FIELD_ID, true);
            users.addAll(query(builder.prepare()));
        } catch (SQLException e) {
            Log.e("mERP", "Unable to fetch user accounts", e);
        }
        return users;
    }

    /**
     * The account whose UUID is the given active-user hash, or null when there is none.
     */
    public UserAccountEntity getActiveUser(String hash) {
        if (hash == null || hash.isEmpty()) {
            return null;
        }
        try {
            QueryBuilder<UserAccountEntity, Integer> builder = queryBuilder();
            builder.where().eq(UserAccountEntity.FIELD_UUID, hash);
            return queryForFirst(builder.prepare());
        } catch (SQLException e) {
            Log.e("mERP", "Unable to fetch active user", e);
        }
        return null;
    }

    /**
     * The account with this login on this server and database, or null.
     */
    public UserAccountEntity findUser(String serverUri, String database, String userName) {
        try {
            QueryBuilder<UserAccountEntity, Integer> builder = queryBuilder();
            builder.where().eq(UserAccountEntity.FIELD_SERVER_URI, serverUri)
                    .and().eq(UserAccountEntity.FIELD_DATABASE, database)
                    .and().eq(UserAccountEntity.FIELD_USER_NAME, userName);
            return queryForFirst(builder.prepare());
        } catch (SQLException e) {
            Log.e("mERP", "Unable to find user account", e);
        }
        return null;
    }

    /**
     * Stores an account. When the same login on the same server and database is already stored,
     * that row gets the new password and is returned with its UUID kept; otherwise the given
     * account is created, with a new UUID when it has none. Returns null on a SQL error.
     */
    public UserAccountEntity storeUser(UserAccountEntity account) {
        try {
            UserAccountEntity existing = findUser(account.getServerUri(), account.getDatabase(), account.getUserName());
            if (existing != null) {
                existing.setPassword(account.getPassword());
                update(existing);
                return existing;
            }
            if (account.getUUID() == null || account.getUUID().isEmpty()) {
                account.setUUID(UUID.randomUUID().toString());
            }
            create(account);
            return account;
        } catch (SQLException e) {
            Log.e("mERP", "Unable to store user account", e);
        }
        return null;
    }

    public void deleteUser(UserAccountEntity account) {
        try {
            delete(account);
        } catch (SQLException e) {
            Log.e("mERP", "Unable to delete user account", e);
        }
    }
}
