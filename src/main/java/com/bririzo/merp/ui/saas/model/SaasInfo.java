/*
 * Gives typed access to a token response held as an ErpRecord: the getters read the access token,
 * scope and expiry entries by their server keys through the base record's string and long
 * accessors.
 */
package com.bririzo.merp.ui.saas.model;

import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;

import java.util.Map;

public class SaasInfo extends ErpRecord {

    public static final String FIELD_ACCESS_TOKEN = "access_token";
    public static final String FIELD_SCOPE = "scope";
    public static final String FIELD_EXPIRES_IN = "expires_in";

    public SaasInfo() {
        super();
    }

    public SaasInfo(ErpIdPair idPair) {
        super(idPair);
    }

    public SaasInfo(Map<String, Object> serverMap) {
        super(serverMap);
    }

    public SaasInfo(ErpRecord record) {
        super(record);
    }

    public String getAccessToken() {
        return getStringValue(FIELD_ACCESS_TOKEN);
    }

    public String getScope() {
        return getStringValue(FIELD_SCOPE);
    }

    /**
     * Returns the value stored under expires_in as it is, without turning it into an absolute
     * time.
     */
    public long getExpireTime() {
        return getLongValue(FIELD_EXPIRES_IN);
    }

}
