/*
 * Maps each row of the user_account table to an object through ORMLite field annotations, with
 * column names kept as constants that UserAccountDao queries use to find accounts by UUID or by
 * server, database and login. Identity rests on the UUID once either side has one, falling back to
 * the row id, and hashCode follows the same rule so accounts behave consistently as map keys and
 * in sets.
 */
package com.bririzo.merp.orm.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One stored login: server address, database, login and password (kept for a silent re-login),
 * and a UUID that is used as the active-user hash preference.
 */
@DatabaseTable(tableName = "user_account")
public class UserAccountEntity extends BaseEntity {
    public static final String FIELD_USER_NAME = "user_name";
    public static final String FIELD_SERVER_URI = "server_uri";
    public static final String FIELD_DATABASE = "database";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_UUID = "uuid";
    public static final String FIELD_WH_SETTINGS = "wh_settings";

    @DatabaseField(columnName = FIELD_USER_NAME)
    private String mUserName;

    @DatabaseField(columnName = FIELD_SERVER_URI)
    private String mServerUri;

    @DatabaseField(columnName = FIELD_DATABASE)
    private String mDatabase;

    @DatabaseField(columnName = FIELD_PASSWORD)
    private String mPassword;

    /**
     * Unique column: inserting a second row with a UUID already stored fails; storeUser fills in a
     * random UUID when the account has none, and UserAccountDao.getActiveUser looks rows up by
     * this value.
     */
    @DatabaseField(columnName = FIELD_UUID, unique = true)
    private String mUUID;

    /**
     * Warehouse settings of this account as the JSON text they were stored with.
     */
    @DatabaseField(columnName = FIELD_WH_SETTINGS)
    private String mWHSettings;

    public UserAccountEntity() {
    }

    public UserAccountEntity(String serverUri, String database, String userName, String password, String uuid) {
        mServerUri = serverUri;
        mDatabase = database;
        mUserName = userName;
        mPassword = password;
        mUUID = uuid;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getServerUri() {
        return mServerUri;
    }

    public void setServerUri(String serverUri) {
        mServerUri = serverUri;
    }

    public String getDatabase() {
        return mDatabase;
    }

    public void setDatabase(String database) {
        mDatabase = database;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String uuid) {
        mUUID = uuid;
    }

    public String getWHSettings() {
        return mWHSettings;
    }

    public void setWHSettings(String settings) {
        mWHSettings = settings;
    }

    /**
     * Two accounts are the same when their UUIDs match; rows without a UUID compare by row id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserAccountEntity)) {
            return false;
        }
        UserAccountEntity other = (UserAccountEntity) o;
        // A UUID on just one side makes the pair unequal: an account with a UUID set and a freshly
        // built one without it differ even if both carry the same row id; the row id decides only
        // when both UUIDs are null.
        if (mUUID != null || other.mUUID != null) {
            return mUUID != null && mUUID.equals(other.mUUID);
        }
        return getId() == other.getId();
    }

    @Override
    public int hashCode() {
        // Same choice as equals, so equal accounts hash alike: the UUID's hash when set, otherwise
        // the row id itself.
        return mUUID != null ? mUUID.hashCode() : getId();
    }

    @Override
    public String toString() {
        return "UserAccountEntity(user=" + mUserName + ", server=" + mServerUri + ", db=" + mDatabase + ", uuid=" + mUUID + ")";
    }
}
