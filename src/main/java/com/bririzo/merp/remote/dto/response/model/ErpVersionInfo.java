package com.bririzo.merp.remote.dto.response.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * The server's version as /web/webclient/version_info returns it, e.g.
 * {"server_version": "16.0", "server_version_info": [16, 0, 0, "final", 0, ""],
 * "server_serie": "16.0", "protocol_version": 1}.
 */
public class ErpVersionInfo implements Serializable {

    /**
     * Server major versions the client tells apart. Versions below 6 read as API_V_6_X, versions
     * above the last constant as the last constant.
     */
    public enum ErpApiVersion {
        API_V_6_X(6),
        API_V_7_X(7),
        API_V_8_X(8),
        API_V_9_X(9),
        API_V_10_X(10),
        API_V_11_X(11),
        API_V_12_X(12),
        API_V_13_X(13),
        API_V_14_X(14),
        API_V_15_X(15),
        API_V_16_X(16),
        API_V_17_X(17),
        API_V_18_X(18),
        API_V_19_X(19);

        private final int mMajorVersion;

        ErpApiVersion(int majorVersion) {
            mMajorVersion = majorVersion;
        }

        /**
         * The constant for a major version number; null for 0 or less (unknown).
         */
        public static ErpApiVersion fromMajorVersion(int major) {
            if (major <= 0) {
                return null;
            }
            ErpApiVersion[] all = values();
            if (major <= all[0].mMajorVersion) {
                return all[0];
            }
            for (ErpApiVersion version : all) {
                if (version.mMajorVersion == major) {
                    return version;
                }
            }
            return all[all.length - 1];
        }
    }

    @SerializedName("server_version")
    private String mServerVersion;

    @SerializedName("server_version_info")
    private List<Object> mServerVersionInfo;

    @SerializedName("server_serie")
    private String mServerSerie;

    @SerializedName("protocol_version")
    private Integer mProtocolVersion;

    public ErpVersionInfo() {
    }

    public String getServerVersion() {
        return mServerVersion;
    }

    /**
     * The version as the server words it ("16.0+e", "saas~16.3"), for display.
     */
    public String getPrettyName() {
        if (mServerVersion != null && !mServerVersion.isEmpty()) {
            return mServerVersion;
        }
        if (mServerSerie != null && !mServerSerie.isEmpty()) {
            return mServerSerie;
        }
        return mServerVersionInfo == null ? "" : String.valueOf(mServerVersionInfo);
    }

    /**
     * The major version number, from server_version_info[0] (a number, or text such as
     * "saas~16") or else from the version text; 0 when unknown.
     */
    public int getMajorVersion() {
        if (mServerVersionInfo != null && !mServerVersionInfo.isEmpty()) {
            Object first = mServerVersionInfo.get(0);
            if (first instanceof Number) {
                return ((Number) first).intValue();
            }
            int major = leadingNumber(String.valueOf(first));
            if (major > 0) {
                return major;
            }
        }
        int major = leadingNumber(mServerSerie);
        if (major > 0) {
            return major;
        }
        return leadingNumber(mServerVersion);
    }

    /**
     * The API version for the major version; null when the version is unknown.
     */
    public ErpApiVersion getApiVersion() {
        return ErpApiVersion.fromMajorVersion(getMajorVersion());
    }

    /**
     * The first run of digits in the text, e.g. 16 for "saas~16.3"; 0 when there is none.
     */
    private static int leadingNumber(String text) {
        if (text == null) {
            return 0;
        }
        int start = -1;
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            return 0;
        }
        int end = start;
        while (end < text.length() && Character.isDigit(text.charAt(end)) && end - start < 6) {
            end++;
        }
        return Integer.parseInt(text.substring(start, end));
    }
}
