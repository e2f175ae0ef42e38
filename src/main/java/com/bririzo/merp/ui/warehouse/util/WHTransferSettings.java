package com.bririzo.merp.ui.warehouse.util;

import android.content.Context;

import com.bririzo.merp.model.OperationTypeSetting;
import com.bririzo.merp.util.ErpPreference;

import java.util.Collections;
import java.util.Map;

/**
 * The transfer settings of one warehouse zone (batch, wave or cluster picking, package
 * management). They are read from the stored warehouse settings ({@link ErpPreference#getVentorSetting}:
 * the user's own settings when in use, else the global ones), where each zone keeps its values
 * in an object under {@link StockPickingZone#getKey()}. A setting that is not stored takes its
 * default.
 */
public class WHTransferSettings {
    public static final String KEY_VALIDATE_IN_BATCH = "validate_in_batch";
    public static final String KEY_SUGGEST_NEXT_PRODUCT_FOR_CLUSTER = "suggest_next_product_for_cluster";

    private final Map<String, Object> mValues;

    private WHTransferSettings(Map<String, Object> values) {
        mValues = values;
    }

    /**
     * @return the settings of the zone as stored now
     */
    public static WHTransferSettings getInstance(Context context, StockPickingZone zone) {
        return new WHTransferSettings(zoneValues(context, zone));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> zoneValues(Context context, StockPickingZone zone) {
        OperationTypeSetting settings = context != null ? ErpPreference.getVentorSetting(context) : null;
        Object values = settings != null && zone != null ? settings.get(zone.getKey()) : null;
        return values instanceof Map ? (Map<String, Object>) values : Collections.<String, Object>emptyMap();
    }

    private static boolean value(Map<String, Object> values, String key, boolean defaultValue) {
        Object value = values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    /**
     * @return true when each transfer of a batch is validated as soon as its last line is done
     * (default false: the batch is closed as a whole at the end)
     */
    public boolean isValidateInBatch() {
        return value(mValues, KEY_VALIDATE_IN_BATCH, false);
    }

    /**
     * @return true when a cluster walk stays on the last product and suggests the next one
     * instead of finishing (default false)
     */
    public boolean isSuggestNextProductForCluster() {
        return value(mValues, KEY_SUGGEST_NEXT_PRODUCT_FOR_CLUSTER, false);
    }

    /**
     * @return the settings of batch picking (zone PICKING_WAVE)
     */
    public WHTransferSettings getBatchPickingSettings(Context context) {
        return getInstance(context, StockPickingZone.PICKING_WAVE);
    }

    /**
     * @return the settings of wave picking (zone WAVE_PICKING)
     */
    public WHTransferSettings getPickingWaveSettings(Context context) {
        return getInstance(context, StockPickingZone.WAVE_PICKING);
    }

    /**
     * @return the settings of cluster picking (zone CLUSTER_PICKING)
     */
    public WHTransferSettings getClusterPickingSettings(Context context) {
        return getInstance(context, StockPickingZone.CLUSTER_PICKING);
    }

    /**
     * @return the settings of package management (zone PACKING)
     */
    public PackageManagementSettings getPackageManagementSettings(Context context) {
        return new PackageManagementSettings(zoneValues(context, StockPickingZone.PACKING));
    }

    /**
     * Settings of the packing screen.
     */
    public static class PackageManagementSettings {
        public static final String KEY_ENABLE_OVERFLOW = "enable_overflow";
        public static final String KEY_ALLOW_VALIDATE_LESS = "allow_validate_less";
        public static final String KEY_ALLOW_MANUAL_EDITING = "allow_manual_editing";
        public static final String KEY_USE_DEFAULT_PACKAGE_NAME = "use_default_package_name";
        public static final String KEY_PACK_ALL_ITEMS = "pack_all_items";
        public static final String KEY_CHECK_SHIPPING_INFORMATION = "check_shipping_information";

        private final Map<String, Object> mValues;

        PackageManagementSettings(Map<String, Object> values) {
            mValues = values;
        }

        /**
         * @return true when more than the ordered quantity may be packed (default false)
         */
        public boolean isEnableOverFlow() {
            return value(mValues, KEY_ENABLE_OVERFLOW, false);
        }

        /**
         * @return true when a transfer may be validated with less than ordered (default true;
         * the server then asks about a backorder)
         */
        public boolean isAllowValidateLess() {
            return value(mValues, KEY_ALLOW_VALIDATE_LESS, true);
        }

        /**
         * @return true when quantities may be typed in instead of scanned (default true)
         */
        public boolean isAllowManualEditing() {
            return value(mValues, KEY_ALLOW_MANUAL_EDITING, true);
        }

        /**
         * @return true when a new package takes the server's default name instead of asking
         * (default false)
         */
        public boolean getUseDefaultPackageName() {
            return value(mValues, KEY_USE_DEFAULT_PACKAGE_NAME, false);
        }

        /**
         * @return true when every done item must be in a package before validating (default
         * false)
         */
        public boolean getPackAllItems() {
            return value(mValues, KEY_PACK_ALL_ITEMS, false);
        }

        /**
         * @return true when carrier and tracking reference of a delivery are asked before
         * validating (default false)
         */
        public boolean getCheckShippingInformation() {
            return value(mValues, KEY_CHECK_SHIPPING_INFORMATION, false);
        }
    }
}
