/*
 * Wraps an ErpRecord that describes one SaaS instance and exposes its database name, URL and
 * client id by reading the server keys db_name, url and uuid through the base record's string
 * accessor.
 */
package com.bririzo.merp.ui.saas.model;

import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;

import java.util.Map;

public class SaasInstance extends ErpRecord {

    public static final String FIELD_DATABASE_NAME = "db_name";
    public static final String FIELD_URL = "url";
    /**
     * The client id getter reads the key uuid, not a key named after clients.
     */
    public static final String FIELD_CLIENT_ID = "uuid";

    public SaasInstance() {
        super();
    }

    public SaasInstance(ErpIdPair idPair) {
        super(idPair);
    }

    public SaasInstance(Map<String, Object> serverMap) {
        super(serverMap);
    }

    public SaasInstance(ErpRecord record) {
        super(record);
    }

    public String getDatabaseName() {
        return getStringValue(FIELD_DATABASE_NAME);
    }

    public String getUrl() {
        return getStringValue(FIELD_URL);
    }

    public String getClientID() {
        return getStringValue(FIELD_CLIENT_ID);
    }

}
