/*
 * Maps one saved SaaS connection to a row of saas_entity through ORMLite annotations: server host,
 * database name, client id, scope, owning user account and a uuid. The four-argument constructor
 * builds it from a SaasInstance and SaasInfo after sign-in, and createInstance turns it back into
 * a SaasInstance. The FIELD_ constants are both the column names and the keys SaasDaoImpl queries
 * on, so renaming one changes the schema and the lookups together.
 */
package com.bririzo.merp.orm.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.bririzo.merp.ui.saas.model.SaasInfo;
import com.bririzo.merp.ui.saas.model.SaasInstance;

@DatabaseTable(tableName = "saas_entity")
public class SaasEntity extends BaseEntity {
    public static final String FIELD_HOST = "host";
    public static final String FIELD_DATABASE = "database";
    public static final String FIELD_CLIENT_ID = "client_id";
    public static final String FIELD_SCOPE = "scope";
    /**
     * The column is named user, while the field holds the whole account object; ORMLite stores
     * only its foreign id in this column.
     */
    public static final String FIELD_USER_ACCOUNT = "user";
    public static final String FIELD_UUID = "uuid";

    @DatabaseField(columnName = FIELD_HOST)
    private String mHost;
    @DatabaseField(columnName = FIELD_DATABASE)
    private String mDatabase;
    @DatabaseField(columnName = FIELD_CLIENT_ID)
    private String mClientId;
    @DatabaseField(columnName = FIELD_SCOPE)
    private String mScope;
    /**
     * foreignAutoRefresh makes ORMLite load the full UserAccountEntity whenever a SaasEntity is
     * read, not just its id.
     */
    @DatabaseField(columnName = FIELD_USER_ACCOUNT, foreign = true, foreignAutoRefresh = true)
    private UserAccountEntity mUserAccount;
    @DatabaseField(columnName = FIELD_UUID)
    private String mUUID;

    /**
     * ORMLite needs a no-argument constructor to build the objects it reads from the table.
     */
    public SaasEntity() {
        super();
    }

    public SaasEntity(SaasInstance instance, SaasInfo userInfo, UserAccountEntity user, String uuid) {
        mHost = instance.getUrl();
        mDatabase = instance.getDatabaseName();
        mClientId = instance.getClientID();
        mScope = userInfo.getScope();
        mUserAccount = user;
        // The uuid comes from the caller; AuthSaasTask passes a fresh random UUID string.
        mUUID = uuid;
    }

    /**
     * Only host, database and client id are copied back, and the client id goes under the "uuid"
     * key; scope, user and the stored uuid are not included.
     */
    public SaasInstance createInstance() {
        SaasInstance instance = new SaasInstance();
        instance.put("url", mHost);
        instance.put("db_name", mDatabase);
        instance.put("uuid", mClientId);
        return instance;
    }

    @Override
    public String toString() {
        return "SaasEntity(host=" + mHost + ", db=" + mDatabase + ", client_id=" + mClientId + ", uuid=" + mUUID + ")";
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    public String getDatabase() {
        return mDatabase;
    }

    public void setDatabase(String database) {
        this.mDatabase = database;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        this.mClientId = clientId;
    }

    public String getScope() {
        return mScope;
    }

    public void setScope(String scope) {
        this.mScope = scope;
    }

    public UserAccountEntity getUserAccount() {
        return mUserAccount;
    }

    public void setUserAccount(UserAccountEntity userAccount) {
        this.mUserAccount = userAccount;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setUUID(String UUID) {
        mUUID = UUID;
    }
}
