/*
 * Lists the client action tags the app handles, each tied to the exact string it carries in server
 * data.
 */
package com.bririzo.merp.model.action.client;

import com.bririzo.merp.util.AnalyticsUtil;

public enum ClientTag {
    RELOAD("reload"),
    RELOAD_CONTEXT("reload_context"),
    MAIL("mail.wall"),
    ODOO_SAAS_HOME("openerp_online_home"),
    UNKNOWN("");

    private final String mTagValue;
    ClientTag(String tag) {
        mTagValue = tag;
    }

    public String getTagValue() {
        return mTagValue;
    }

    /**
     * Matching is exact and case-sensitive. Any unmatched value is logged as an unhandled API tag
     * and mapped to UNKNOWN.
     */
    public static ClientTag get(String tagValue) {
        for (ClientTag clientTag : values()) {
            if (clientTag.mTagValue.equals(tagValue)) {
                return clientTag;
            }
        }

        // Log unknown tags
        AnalyticsUtil.shared().logEvent("UNHANDLED_API", "ClientTag", tagValue);

        return UNKNOWN;
    }


}
