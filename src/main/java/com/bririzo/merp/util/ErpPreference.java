/*
 * Stores and reads the app's settings, session and cached server data in the default
 * SharedPreferences through static accessors that each take a Context. Plain flags and strings are
 * written directly, while objects such as the session, version info, picking and inventory
 * filters, barcode rules and workstations are turned into JSON with Gson and parsed again on every
 * read. A group of keys is scoped by getUniquePrefixKeyForUser, which builds a prefix from the
 * ErpService session's user id, the stored server URL and the database, so those calls need a live
 * session. Custom behavior is written here and also pushed to the ErpService singleton, and
 * getVentorSetting chooses between a user copy and a global copy of operation-type settings.
 */
package com.bririzo.merp.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.bririzo.merp.model.OperationTypeSetting;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.ErpSession;
import com.bririzo.merp.remote.dto.response.model.ErpIdPair;
import com.bririzo.merp.remote.dto.response.model.ErpVersionInfo;
import com.bririzo.merp.ui.WarehouseHomeActivity;
import com.bririzo.merp.ui.warehouse.model.BarcodeRule;
import com.bririzo.merp.ui.warehouse.model.StockPickingType;
import com.bririzo.merp.ui.warehouse.model.VentorFilter;
import com.bririzo.merp.ui.warehouse.model.VentorFilterSettings;
import com.bririzo.merp.ui.warehouse.views.InventoryFilter;
import com.bririzo.merp.ui.warehouse.views.StockPickingFilter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, and every accessor looks up the default preferences from its Context on
 * each call instead of keeping a reference. Most writes use apply, which updates the in-memory map
 * at once and saves to disk in the background.
 */
public class ErpPreference {

    public static final String ODOO_15_HAS_ACCESS_MODEL_DATA = "ir.model.data";
    public static final String ODOO_15_HAS_ACCESS_FIELDS = "ir.model.fields";
    public static final String HAS_ACCESS_TO_PRICE = "ErpPreference.HAS_ACCESS_TO_PRICE";
    public static final String HAS_ACCESS_TO_SALE_ORDERS = "ErpPreference.HAS_ACCESS_TO_SALE_ORDERS";

    private static final String WH_MANAGER = "ErpPreference.WH_MANAGER";

    /**
     * Key prefixes. setSyncModelEnabled stores under SYNC_MODEL followed by the model name, so
     * model "res.partner" becomes "SYNC_MODEL:res.partner", and resetSyncConfig deletes every key
     * that starts with any of these three prefixes.
     */
    private static final String SYNC_MODEL = "SYNC_MODEL:";
    private static final String SYNC_USER_MODELS = "SYNC_USER_MODELS:";
    private static final String SYNC_FIELD = "SYNC_FIELD:";
    /**
     * Read by getServerUrl, which getUniquePrefixKeyForUser and resetBasicAuth also call, so
     * changing the stored URL moves every per-user prefixed key to a new prefix and the old
     * entries are no longer found.
     */
    public static final String SERVER_URL = "com.bririzo.merp.util.ErpPreference.SERVER_URL";


    public static final String CHOOSE_SCANNER_DIALOG_KEY = "ErpPreference.CHOOSE_SCANNER_DIALOG_KEY";
    public static final String VERSION_CODE = "ErpPreference.VERSION_CODE";
    private static final String ODOO_VERSION = "ErpPreference.ODOO_VERSION";

    private static final String DEFAULT_WORKSTATION_KEY = "default_workstation_key";
    private static final String WORKSTATIONS_LIST_KEY = "workstations_list";

    /**
     * Keys meant for setSyncInProgress and isSyncInProgress; those methods accept any key, and a
     * key never written reads as false.
     */
    public static final String SYNC_CONTACTS_IN_PROGRESS = "SYNC_CONTACTS_IN_PROGRESS";
    public static final String SYNC_CALENDAR_IN_PROGRESS = "SYNC_CALENDAR_IN_PROGRESS";
    private static final String SESSION = "com.bririzo.merp.util.ErpPreference.SESSION";
    private static final String CSRF_TOKEN = "com.bririzo.merp.util.ErpPreference.CSRF_TOKEN";
    private static final String VERSION = "VERSION";
    private static final String UPDATE_APP = "UPDATE_APP";

    /**
     * setActiveUserHash clears ACTIVE_SAAS_HASH in the same edit, so a saas hash must be set after
     * the user hash to survive.
     */
    private static final String ACTIVE_USER_HASH = "ACTIVE_USER_HASH";
    private static final String ACTIVE_SAAS_HASH = "ACTIVE_SAAS_HASH";
    private static final String ENABLE_NOTIFIC = "ENABLE_NOTIFIC";

    /**
     * Feature-group flags. The isTracking readers and isDeliverySignEnabled treat a missing key as
     * false, and ALLOW_EXPIRATION_DATES is combined with MODULE_EXPIRE_DATE_ENABLED_KEY in
     * expireDateEnable.
     */
    public static final String ALLOW_EXPIRATION_DATES = "group_expiry_date_on_delivery_slip";
    public static final String EXPIRATION_DATE_FOR_LOT = "expiration_date_for_lot";

    public static final String GROUP_TRACKING_OWNER = "group_tracking_owner";
    public static final String GROUP_TRACKING_PACKAGES = "group_tracking_lot";
    public static final String GROUP_STOCK_PRODUCTION = "group_production_lot";
    public static final String GROUP_STOCK_SIGN_DELIVERY = "group_stock_sign_delivery";
    public static final String GROUP_STOCK_PACKAGING = "group_stock_packaging";
    public static final String GROUP_STOCK_PICKING_WAVE = "group_stock_picking_wave";
    public static final String GROUP_STOCK_PICKING_BATCH = "group_stock_picking_batch";
    public static final String ALLOW_PALLET_TRANSFER = "merp_allow_pallet_transfer";

    /**
     * Menu and permission flags. Missing menu flags read as true in isInternalTransfersMenuEnabled
     * and isInstantInventoryMenuEnabled, and setting flags such as ACCESS_ALLOW_CHANGING_SETTINGS
     * and USE_LOCAL_USER_DEVICE_SETTINGS also default to true, while ACCESS_WRITE_PRODUCT,
     * ALLOW_MULTIPLE_PACKAGES and the picking-wave flag default to false.
     */
    public static final String ACCESS_INSTANT_MOVE = "merp_menu_instant_move";
    public static final String ACCESS_INSTANT_INVENTORY = "merp_menu_instant_inventory";
    public static final String ACCESS_WRITE_PRODUCT = "access_write_product";
    public static final String ACCESS_ALLOW_CHANGING_SETTINGS = "merp_menu_allow_changing_settings";
    public static final String ALLOW_UPDATE_PRODUCT_ON_HAND_SETTING = "merp_menu_allow_update_product_on_hand";
    public static final String USE_LOCAL_USER_DEVICE_SETTINGS = "merp_menu_use_local_user_device_settings";
    public static final String ALLOW_APPLYING_ALL_QTY_OF_PRODUCT_SETTING = "merp_allow_applying_all_qty_of_product";
    public static final String ALLOW_DONE_PICKING_WAVE_SETTING = "merp_picking_wave_allow_done";
    public static final String ALLOW_MULTIPLE_PACKAGES = "merp_menu_multiple_packages";
    public static final String ALLOW_INVENTORY_READY_STATE_SETTING = "merp_inventory_allow_ready_state";
    public static final String MERP_PROHIBIT_REASSIGNING_TRANSFERS = "merp_menu_prohibit_reassigning_transfers";

    private static final String IGNORE_SSL_CERTIFICATES = "ignore_ssl_certificates";
    private static final String MANUAL_INPUT = "manual_input";
    /**
     * Favorite filter keys hold Gson JSON and carry no user prefix, so each saved filter is shared
     * by every user of the device, unlike VENTOR_FILTER_SETTINGS.
     */
    private static final String FAVORITE_FILTER = "favorite_filter";
    private static final String FAVORITE_FILTER_BATCH = "favorite_filter_batch";
    private static final String FAVORITE_FILTER_INVENTORY = "favorite_filter_inventory";

    private static final String FAVORITE_FILTER_MANUFACTURING = "favorite_filter_manufacturing";
    private static final String FAVORITE_FILTER_PACKAGING = "favorite_filter_packaging";

    private static final String FAVORITE_FILTER_CHECKING_MODE = "favorite_filter_checking_mode";
    private static final String MANUAL_INPUT_LOT = "manual_input_lot";
    /**
     * Holds the single string built by setBasicAuth: its three arguments joined by " : ".
     */
    private static final String BASIC_AUTH = "basic_auth";
    private static final String LOGO_NAME = "logo_name";
    private static final String LOGO_WD="logo_write_date";

    /**
     * Logout settings. pref_timer_logout is stored as a long and read with default 0 by
     * getInactivityTimer; the two boolean keys default to false.
     */
    public static final String AUTO_LOGOUT_AFTER_LOCK_DEVICE = "pref_lock_logout";
    public static final String AUTO_LOGOUT_AFTER_LEAVING_APP = "pref_leave_logout";
    public static final String INACTIVITY_TIMER = "pref_timer_logout";
    public static final String CUSTOM_BEHAVIOR = "custom_behavior";

    private static final String BARCODE_SCAN_MODE = "barcode_scan_mode";
    public static final String WAREHOUSE_ROLE = "warehouse_role";

    /**
     * Stored under getUniquePrefixKeyForUser plus this text, so each combination of user, server
     * and database keeps its own filter JSON.
     */
    public static final String VENTOR_FILTER_SETTINGS = "ventor_filter_settings";

    /**
     * Two JSON copies of operation-type settings; getVentorSetting prefers the user copy when it
     * is stored and enabled, otherwise it falls back to the global one.
     */
    public static final String VENTOR_GLOBAL_SETTINGS = "ventor_global_settings";
    public static final String VENTOR_USER_SETTINGS = "ventor_user_settings";
    public static final String PRODUCT_MULTIPLE_BARCODES = "product_multiple_barcodes ";
    /**
     * Module flags written by the set...Enable methods; the readers in this class default them to
     * false, and the expire-date flag is also OR-ed with ALLOW_EXPIRATION_DATES in
     * expireDateEnable.
     */
    public static final String MODULE_EXPIRE_DATE_ENABLED_KEY = "ErpPreference.MODULE_EXPIRE_DATE_ENABLED_KEY";
    public static final String MODULE_PRINT_NODE_ENABLED_KEY = "ErpPreference.MODULE_PRINT_NODE_ENABLED_KEY";
    public static final String MODULE_ACCOUNTING_ENABLED_KEY = "ErpPreference.MODULE_ACCOUNTING_ENABLED_KEY";
    public static final String MODULE_BATCH_ENABLED_KEY = "ErpPreference.MODULE_BATCH_ENABLED_KEY";
    public static final String MODULE_HANDLING_UNITS_ENABLED_KEY = "ErpPreference.MODULE_HANDLING_UNITS_ENABLED_KEY";
    public static final String IS_ADMIN = "ErpPreference.IS_ADMIN";

    public static final String IS_VENTOR_BASE_MODULE_INSTALLED = "is_ventor_base_module_installed";
    public static final String IS_CONNECTED_TO_ODOO_KEY = "ErpPreference.IS_CONNECTED_TO_ODOO_KEY";
    public static final String VENTOR_BASE_MODULE_VERSION = "ventor_base_module_version";
    public static final String IS_QUALITY_CHECKS_AVAILABLE = "is_quality_checks_available";
    public static final String DIRECT_PRINT_MODULE_VERSION = "direct_print_module_version";
    public static final String EXTERNAL_TRANSFERS_MENU_ENABLED = "ErpPreference.EXTERNAL_TRANSFERS_MENU_ENABLED";

    /**
     * Printer address and name; resetDefaultPrinter removes both, while setDefaultPrinter and
     * setDefaultPrinterName write them separately.
     */
    public static final String DEFAULT_PRINTER_ADDRESS = "default_printer";
    public static final String DEFAULT_PRINTER_NAME = "default_printer_name";
    public static final String BARCODE_RULES = "barcode_rules";
    public static final String EDD_DEVICE_NOTE = "edd_device_note";
    public static final String EDD_CUSTOMER_ID = "ErpPreference.EDD_CUSTOMER_ID";
    public static final String EDD_LICENSE_ID = "ErpPreference.EDD_LICENSE_ID";
    public static final String GP_PAYMENT_ID = "ErpPreference.GP_PAYMENT_ID";

    /**
     * APP_LANGUAGE falls back to "en". IS_DON_T_SHOW_DIALOG_CHECKED is only used after the active
     * user hash, giving one flag per active user.
     */
    public static final String APP_LANGUAGE = "app_language";
    public static final String IS_DON_T_SHOW_DIALOG_CHECKED = "ErpPreference.IS_DON_T_SHOW_DIALOG_CHECKED";
    public static final String IS_TRIAL_GP_WAS_USED = "ErpPreference.IS_TRIAL_GP_WAS_USED";
    public static final String HAS_ALLOWED_WAREHOUSE_OPERATIONS = "has_allowed_warehouse_operations";


    /**
     * Returns null until a URL has been stored. Besides direct callers, getUniquePrefixKeyForUser
     * and resetBasicAuth depend on this value.
     */
    @Deprecated
    public static String getServerUrl(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(ErpPreference.SERVER_URL, null);
    }

    /**
     * Saves with apply; passing null removes the key, so getServerUrl then returns null again.
     */
    @Deprecated
    public static void setServerUrl(final String serverUrl, final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ErpPreference.SERVER_URL, serverUrl).apply();
    }

    /**
     * Saves the session as JSON through GsonHelper, the same Gson that getSession reads it back
     * with. For null the key is written with a null value, which SharedPreferences treats as
     * removal, so a later getSession returns null and the stored session is cleared.
     */
    public static void persistSession(final ErpSession session, final Context context) {
        final String fetchValue;
        if (null == session) {
            fetchValue = null;
        } else {
            fetchValue = GsonHelper.getGson().toJson(session);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SESSION, fetchValue).apply();
    }

    /**
     * A null token removes the entry, so getCSRFToken falls back to null.
     */
    public static void persistCSRF(String CSRFToken, final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(CSRF_TOKEN, CSRFToken).apply();
    }

    public static String getCSRFToken(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(CSRF_TOKEN, null);
    }

    /**
     * Returns "" when nothing was stored or after resetCustomBehavior.
     */
    public static String getCustomBehavior(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(CUSTOM_BEHAVIOR, "");
    }

    /**
     * Persists first and then hands the same JSON to the ErpService singleton, so the running
     * service and the stored copy agree without a re-read; skipping the second call would leave
     * the service holding its previous value.
     */
    public static void setCustomBehavior(final String behaviorJson, final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(CUSTOM_BEHAVIOR, behaviorJson).apply();
        ErpService.getInstance().setCustomBehavior(behaviorJson);
    }

    /**
     * Counterpart of setCustomBehavior: removes the key, so getCustomBehavior yields "", and also
     * resets the service's in-memory copy.
     */
    public static void resetCustomBehavior(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(CUSTOM_BEHAVIOR).apply();
        ErpService.getInstance().resetCustomBehavior();
    }

    /**
     * Parses a new ErpSession from the stored JSON on every call, so changes to the returned
     * object are kept only if it is passed back to persistSession. Returns null when no session is
     * stored.
     */
    public static ErpSession getSession(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String fetchValue = preferences.getString(SESSION, null);
        if (null == fetchValue) {
            return null;
        } else {
            Logger.d("mERP", "Fetching session from preference");
            return GsonHelper.getGson().fromJson(fetchValue, ErpSession.class);
        }
    }

    /**
     * Defaults to true when UPDATE_APP has never been written.
     */
    public static boolean isUpdateApp(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(UPDATE_APP, true);
    }

    public static boolean isMultipeBarcodes(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(PRODUCT_MULTIPLE_BARCODES, false);
    }

    /**
     * Same pattern as persistSession: null removes the VERSION key, otherwise the info is stored
     * as JSON for getVersionInfo.
     */
    public static void persistVersionInfo(final ErpVersionInfo versionInfo, final Application context) {
        final String fetchValue;
        if (null == versionInfo) {
            fetchValue = null;
        } else {
            fetchValue = GsonHelper.getGson().toJson(versionInfo);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(VERSION, fetchValue).apply();
    }

    public static ErpVersionInfo getVersionInfo(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String fetchValue = preferences.getString(VERSION, null);
        if (null == fetchValue) {
            return null;
        } else {
            // Logs the raw JSON before parsing; a malformed value makes fromJson throw to the
            // caller.
            Logger.d("mERP", "Fetching version from preference: " + fetchValue);
            return GsonHelper.getGson().fromJson(fetchValue, ErpVersionInfo.class);
        }
    }

    public static void setSyncInProgress(final Context context, String key, boolean inProgress) {
        // Uses commit rather than apply, so the flag is on disk before this returns; the boolean
        // result of commit is ignored. Writing false keeps a false entry instead of removing the
        // key.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, inProgress).commit();
    }

    /**
     * Remembers which menu of the full client's home was opened last.
     */
    public static void setLastOpenedMenu(int menuId, final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("LAST_OPENED_MENU", menuId).apply();
    }

    /**
     * A key never written reads as false.
     */
    public static boolean isSyncInProgress(final Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /**
     * Looks up SYNC_MODEL plus the model name; a model never set reads as disabled.
     */
    public static boolean isSyncModelEnabled(final Context context, String model) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SYNC_MODEL + model, false);
    }

    public static void setSyncModelEnabled(final Context context, String model, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(SYNC_MODEL + model, enabled).apply();
    }

    /**
     * Takes a snapshot of all entries first and collects every removal in one editor, so the
     * matching keys are deleted together on apply; entries with other names, such as the
     * in-progress flags, are kept.
     */
    public static void resetSyncConfig(Context context) {
        Map<String, ?> sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context).getAll();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (String key : sharedPrefs.keySet()) {
            // Remove all sync entries for models, user models and fields
            if (key.startsWith(SYNC_MODEL) || key.startsWith(SYNC_USER_MODELS) || key.startsWith(ErpPreference.SYNC_FIELD)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Null until setActiveUserHash stores a value; doNotShowDialogChecked uses this as a key
     * prefix.
     */
    public static String getActiveUserHash(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ACTIVE_USER_HASH, null);
    }

    /**
     * Stores the value passed as db as the user hash and, in the same edit, writes null for
     * ACTIVE_SAAS_HASH, which removes it. Callers that need both must call setActiveSaasHash
     * afterwards, or the saas hash is gone.
     */
    public static void setActiveUserHash(final Context context, final String db) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor e = preferences.edit();
        e.putString(ACTIVE_USER_HASH, db);
        e.putString(ACTIVE_SAAS_HASH, null);
        e.apply();
    }

    public static String getActiveSaasHash(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ACTIVE_SAAS_HASH, null);
    }

    /**
     * Writes only the saas hash; the next setActiveUserHash clears it again.
     */
    public static void setActiveSaasHash(final Context context, final String hash) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ACTIVE_SAAS_HASH, hash).apply();
    }

    /**
     * The logo name and its write date (setLogoWriteDate) are kept under separate keys, and each
     * getter returns null until its value is set.
     */
    public static void setLogoName(final Context context, final String name) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor e = preferences.edit();
        e.putString(LOGO_NAME, name);
        e.apply();
    }

    public static String getLogoName(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(LOGO_NAME, null);
    }

    /**
     * Stores the three values as one string joined by " : ", for example "X", "u" and "p" give "X
     * : u : p". A null argument becomes the text "null" through concatenation.
     */
    public static void setBasicAuth(final Context context, final String base64Auth, final String login , final String password) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor e = preferences.edit();
        e.putString(BASIC_AUTH, base64Auth + " : " + login + " : " + password);
        e.apply();
    }

    /**
     * Removes the stored credentials when their combined text contains serverUrl anywhere, or when
     * serverUrl is the stored server URL. serverUrl must be non-null whenever credentials are
     * stored, since String.contains throws on null.
     */
    public static void resetBasicAuth(final Context context, final String serverUrl) {
        final String savedData = getBasicAuth(context);
        // The && short-circuits, so when nothing is stored neither contains nor getServerUrl runs.
        if (savedData != null && (savedData.contains(serverUrl) || serverUrl.equals(getServerUrl(context)))) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(BASIC_AUTH).apply();
        }
    }

    /**
     * Returns the combined text from setBasicAuth, or null if none is stored or resetBasicAuth
     * removed it.
     */
    public static String getBasicAuth(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(BASIC_AUTH, null);
    }


    /**
     * Null until setDefaultPrinter stores an address.
     */
    public static String getDefaultPrinter(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(DEFAULT_PRINTER_ADDRESS, null);
    }

    public static void setDefaultPrinter(final Context context, final String data) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(DEFAULT_PRINTER_ADDRESS, data).apply();
    }

    public static void setDefaultPrinterName(final Context context, final String data) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(DEFAULT_PRINTER_NAME, data).apply();
    }

    /**
     * Removes both keys through two separate edits, each applied on its own; once both apply,
     * getDefaultPrinter returns null.
     */
    public static void resetDefaultPrinter(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().remove(DEFAULT_PRINTER_ADDRESS).apply();
        preferences.edit().remove(DEFAULT_PRINTER_NAME).apply();
    }

    public static void setLogoWriteDate(final Context context, final String writeDate) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor e = preferences.edit();
        e.putString(LOGO_WD, writeDate);
        e.apply();
    }

    public static String getLogoWriteDate(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(LOGO_WD, null);
    }


    /**
     * Null until setWarehouseRole stores one; the stored text is returned unchanged.
     */
    public static String getWarehouseRole(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(WAREHOUSE_ROLE, null);
    }

    public static void setWarehouseRole(final Context context, final String state) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(WAREHOUSE_ROLE, state).apply();
    }

    /**
     * Stores the scan mode flag; getBarcodeScanMode reads it back with default false.
     */
    public static void setBarcodeScanMode(final Context context, boolean enable) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor e = preferences.edit();
        e.putBoolean(BARCODE_SCAN_MODE, enable);
        e.apply();
    }

    public static boolean getBarcodeScanMode(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(BARCODE_SCAN_MODE, false);
    }

    /**
     * Manual input for products and for lots (getManualInputLot) both default to true when never
     * set.
     */
    public static boolean getManualInput(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean(MANUAL_INPUT, true);
    }

    public static boolean getManualInputLot(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean(MANUAL_INPUT_LOT, true);
    }

    /**
     * A missing key reads as false, so the flag is on only after setIgnoreSSL stores true.
     */
    public static boolean getIgnoreSSL(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean(IGNORE_SSL_CERTIFICATES, false);
    }

    public static void setIgnoreSSL(final Context context, final boolean ignore) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences.edit().putBoolean(IGNORE_SSL_CERTIFICATES, ignore).apply();
    }

    /**
     * Reads GROUP_TRACKING_OWNER, false when absent.
     */
    public static boolean isTrackingOwner(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ErpPreference.GROUP_TRACKING_OWNER, false);
    }

    /**
     * Generic writer for any boolean key, including the public group and module constants of this
     * class; a matching is... reader sees the value only if the key text is identical.
     */
    public static void putBoolean(final Context context, String key, boolean value) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(key, value).apply();
    }

    public static boolean isTrackingPackage(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ErpPreference.GROUP_TRACKING_PACKAGES, false);
    }

    /**
     * Defaults to true, so settings stay changeable until a false value is stored.
     */
    public static boolean isAllowChangingSetting(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(ErpPreference.ACCESS_ALLOW_CHANGING_SETTINGS, true);
    }

    public static boolean isTrackingLot(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ErpPreference.GROUP_STOCK_PRODUCTION, false);
    }

    public static boolean isDeliverySignEnabled(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ErpPreference.GROUP_STOCK_SIGN_DELIVERY, false);
    }

    /**
     * Delegates to expireDateEnable, so either of its two flags turns this on.
     */
    public static boolean isProductExpirationAvailable(final Context context) {
        return expireDateEnable(context);
    }

    /**
     * Defaults to true when the on-hand update setting was never stored.
     */
    public static boolean isAllowUpdateQtyOnHand(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(ErpPreference.ALLOW_UPDATE_PRODUCT_ON_HAND_SETTING, true);
    }

    /**
     * Defaults to true; getVentorSetting uses it to decide whether a stored user setting may
     * override the global one.
     */
    public static boolean isUseVentorUserSettings(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(ErpPreference.USE_LOCAL_USER_DEVICE_SETTINGS, true);
    }

    /**
     * Defaults to true when never set.
     */
    public static boolean isAllowApplyingAllQtyOfProductSetting(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(ErpPreference.ALLOW_APPLYING_ALL_QTY_OF_PRODUCT_SETTING, true);
    }

    /**
     * Reads the picking-wave done flag with default false.
     */
    public static boolean isAllowCloseBatchPicking(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(ErpPreference.ALLOW_DONE_PICKING_WAVE_SETTING, false);
    }

    /**
     * Reads the literal key activate_validate_all_transfers_automatically with default true, so
     * automatic validation stays on unless false is stored.
     */
    public static boolean getAutoValidate(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("activate_validate_all_transfers_automatically", true);
    }

    /**
     * Literal key open_transfer_details, default false.
     */
    public static boolean isOpenDetails(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("open_transfer_details", false);
    }

    /**
     * Reads the menu-level prohibit flag only; unlike isProhibitReassigningTransfers it does not
     * check the server version.
     */
    public static boolean isMerpProhibitReassigningTransfers(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(ErpPreference.MERP_PROHIBIT_REASSIGNING_TRANSFERS, false);
    }

    /**
     * True only when ErpService reports version 15 or later and
     * activate_prohibit_reassigning_transfers is set; on older versions && stops before reading
     * the preference, so the stored flag has no effect there.
     */
    public static boolean isProhibitReassigningTransfers(final Context context) {
        return ErpService.getInstance().isV15AndHigher()
                && PreferenceManager.getDefaultSharedPreferences(context)
                            .getBoolean("activate_prohibit_reassigning_transfers", false);
    }

    /**
     * GS1 and HIBC (isHIBCEnable) support flags both default to false.
     */
    public static boolean isGS1Enable(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("gs1_support", false);
    }

    public static boolean isHIBCEnable(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("hibc_support", false);
    }

    /**
     * Same version gate as isProhibitReassigningTransfers: below version 15 this is false whatever
     * inverted_barcodes_support holds.
     */
    public static boolean isInvertedBarcodesEnable(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return ErpService.getInstance().isV15AndHigher()
                && preferences.getBoolean("inverted_barcodes_support", false);
    }

    /**
     * Literal key increment_by_scanning_lot, default false.
     */
    public static boolean isIncrementByScanningLot(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("increment_by_scanning_lot", false);
    }

    /**
     * The contrast, keyboard and image flags below use literal keys and default to false.
     */
    public static boolean isContrastMode(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("activate_contrast_mode", false);
    }

    public static boolean isKeyboardSetting(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("activate_keyboard_setting", false);
    }

    public static boolean isShowImageSetting(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean("show_image_setting", false);
    }

    /**
     * EAN and proprietary (isProprietaryNomenclatureSupport) nomenclature support both default to
     * true, unlike the GS1 and HIBC flags.
     */
    public static boolean isEanNomenclatureSupport(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("ean_nomenclature_support", true);
    }

    public static boolean isProprietaryNomenclatureSupport(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("proprietary_nomenclature_support", true);
    }

    /**
     * The key gets the getUniquePrefixKeyForUser prefix, so an ErpService session must exist or
     * the call throws before writing; the JSON is stored as given without checking its format.
     */
    public static void setVentorFilterSettings(final Context context, final String filterSettings) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(getUniquePrefixKeyForUser(context) + VENTOR_FILTER_SETTINGS, filterSettings).apply();
    }

    /**
     * Returns "" when the current user has no filter stored.
     */
    private static String getVentorFilterSettingsJson(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getString(getUniquePrefixKeyForUser(context) + VENTOR_FILTER_SETTINGS, "");
    }


    /**
     * Returns null when nothing is stored. Otherwise tries the VentorFilter format first and
     * accepts it if at least one of its four sub-filters parsed; JSON holding only a wave filter,
     * for example, passes. If none is present or parsing throws, the same text is read as
     * VentorFilterSettings through parseFromJson, which yields null on failure, so bad JSON never
     * throws out of this method.
     */
    public static VentorFilterSettings getVentorFilterSettings(final Context context, List<StockPickingType> all_picking_types) {
        String settings = getVentorFilterSettingsJson(context);
        if (ValueHelper.isEmpty(settings)) return null;


        try {
            // Pretty printing affects only output, so this parse behaves like a plain Gson; text
            // lacking the VentorFilter fields gives an object with null sub-filters rather than an
            // error.
            VentorFilter filterSettings = new GsonBuilder().setPrettyPrinting().create().fromJson(settings, VentorFilter.class);

            final boolean isVentorFilterParsedSuccessfully = filterSettings != null && (filterSettings.getWarehouseOperationsFilters() != null
                    || filterSettings.getBatchPickingFilter() != null || filterSettings.getClusterPickingFilter() != null
                    || filterSettings.getWavePickingFilter() != null);
            if (isVentorFilterParsedSuccessfully) {
                // Converts using all_picking_types; any exception from the conversion is caught
                // below and also falls back to parseFromJson.
                return VentorFilterSettings.fromVentorFilter(filterSettings, all_picking_types);
            } else {
                // Fall back to the legacy settings format
                return parseFromJson(settings);
            }
        } catch (Throwable error) {
            // Fall back to the legacy settings format
            return parseFromJson(settings);
        }

    }

    /**
     * Catches every Throwable, so malformed text returns null instead of failing the caller.
     */
    private static VentorFilterSettings parseFromJson(String settings) {
        try {
            return new GsonBuilder().setPrettyPrinting().create().fromJson(settings, VentorFilterSettings.class);
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * Removes only the current user's prefixed entry; the filters of other users, servers or
     * databases stay.
     */
    public static void resetVentorFilterSettings(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences.edit().remove(getUniquePrefixKeyForUser(context) + VENTOR_FILTER_SETTINGS).apply();
    }

    /**
     * Serializes with a plain Gson; a null filter is stored as the text "null", which the getter
     * parses back to null.
     */
    public static void setFavoriteFilterPackaging(final Context context, StockPickingFilter favoriteFilterPackaging) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = gson.toJson(favoriteFilterPackaging);
        preferences.edit().putString(FAVORITE_FILTER_PACKAGING, json).apply();
    }

    /**
     * Returns null when the key is missing; otherwise parses a new StockPickingFilter each call,
     * and malformed JSON makes fromJson throw.
     */
    public static StockPickingFilter getFavoriteFilterPackaging(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String filterJson = preferences.getString(FAVORITE_FILTER_PACKAGING, "");

        if (!ValueHelper.isEmpty(filterJson)) {
            Gson gson = new Gson();
            return gson.fromJson(filterJson, StockPickingFilter.class);
        }

        return null;
    }

    public static void resetFavoriteFilterPackaging(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences.edit().remove(FAVORITE_FILTER_PACKAGING).apply();
    }

    /**
     * Same storage scheme as the packaging filter under its own key; getFavoriteFilterCheckingMode
     * returns null when it is missing.
     */
    public static void setFavoriteFilterCheckingMode(final Context context, StockPickingFilter favoriteFilterCheckingMode) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = gson.toJson(favoriteFilterCheckingMode);
        preferences.edit().putString(FAVORITE_FILTER_CHECKING_MODE, json).apply();
    }

    public static StockPickingFilter getFavoriteFilterCheckingMode(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String filterJson = preferences.getString(FAVORITE_FILTER_CHECKING_MODE, "");

        if (!ValueHelper.isEmpty(filterJson)) {
            Gson gson = new Gson();
            return gson.fromJson(filterJson, StockPickingFilter.class);
        }

        return null;
    }

    public static void resetFavoriteFilterCheckingMode(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences.edit().remove(FAVORITE_FILTER_CHECKING_MODE).apply();
    }
    /**
     * Manufacturing filter, stored and read back with the same JSON scheme as the other
     * StockPickingFilter favorites.
     */
    public static void setFavoriteFilterManufacturing(final Context context, StockPickingFilter filterManufacturing) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = gson.toJson(filterManufacturing);
        preferences.edit().putString(FAVORITE_FILTER_MANUFACTURING, json).apply();
    }

    public static StockPickingFilter getFavoriteFilterManufacturing(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String filterJson = preferences.getString(FAVORITE_FILTER_MANUFACTURING, "");

        if (!ValueHelper.isEmpty(filterJson)) {
            Gson gson = new Gson();
            return gson.fromJson(filterJson, StockPickingFilter.class);
        }

        return null;
    }

    public static void resetFavoriteFilterManufacturing(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences.edit().remove(FAVORITE_FILTER_MANUFACTURING).apply();
    }

    /**
     * Main favorite filter; getFavoriteFilter returns null when the key is absent.
     */
    public static void setFavoriteFilter(final Context context, StockPickingFilter favoriteFilter) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = gson.toJson(favoriteFilter);
        preferences.edit().putString(FAVORITE_FILTER, json).apply();
    }

    /**
     * Clears FAVORITE_FILTER and FAVORITE_FILTER_BATCH in a single edit, so both disappear
     * together.
     */
    public static void resetFavoriteFilter(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences.edit().remove(FAVORITE_FILTER).remove(FAVORITE_FILTER_BATCH).apply();
    }

    public static StockPickingFilter getFavoriteFilter(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String filterJson = preferences.getString(FAVORITE_FILTER, "");

        if (!ValueHelper.isEmpty(filterJson)) {
            Gson gson = new Gson();
            return gson.fromJson(filterJson, StockPickingFilter.class);
        }

        return null;
    }

    /**
     * Inventory filter uses the same JSON scheme but is parsed back as InventoryFilter.
     */
    public static void setFavoriteFilterInventory(final Context context, InventoryFilter favoriteFilterInventory) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = gson.toJson(favoriteFilterInventory);
        preferences.edit().putString(FAVORITE_FILTER_INVENTORY, json).apply();
    }

    public static void resetFavoriteFilterInventory(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        preferences.edit().remove(FAVORITE_FILTER_INVENTORY).apply();
    }

    public static InventoryFilter getFavoriteFilterInventory(final Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String filterJson = preferences.getString(FAVORITE_FILTER_INVENTORY, "");

        if (!ValueHelper.isEmpty(filterJson)) {
            Gson gson = new Gson();
            return gson.fromJson(filterJson, InventoryFilter.class);
        }

        return null;
    }

    /**
     * Stores raw JSON without validation; it is parsed only in getGlobalVentorSetting, so bad text
     * surfaces there.
     */
    public static void setGlobalVentorSetting(Context context, String json) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(VENTOR_GLOBAL_SETTINGS, json).apply();
    }

    public static void resetGlobalVentorSetting(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().remove(VENTOR_GLOBAL_SETTINGS).apply();
    }

    /**
     * Clears both the global and the user copy, after which getVentorSetting returns null.
     */
    public static void resetVentorSetting(Context context) {
        resetGlobalVentorSetting(context);
        resetUserVentorSetting(context);
    }

    /**
     * Returns null for a missing or empty value; there is no try/catch, so malformed JSON throws
     * to the caller, unlike getVentorFilterSettings.
     */
    public static OperationTypeSetting getGlobalVentorSetting(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String json = pref.getString(VENTOR_GLOBAL_SETTINGS, null);
        if (!ValueHelper.isEmpty(json)) {
            Gson gson = new Gson();
            return gson.fromJson(json, OperationTypeSetting.class);
        }

        return null;
    }

    /**
     * Returns the user setting only when one is stored and isUseVentorUserSettings is true, its
     * default; otherwise the global one, which may be null. With a user setting stored but the
     * toggle false, for example, the global copy wins. The user setting is parsed even when it is
     * not used.
     */
    public static OperationTypeSetting getVentorSetting(final Context context) {
        OperationTypeSetting userSetting = getUserVentorSetting(context);
        boolean isUseVentorUserSettings = ErpPreference.isUseVentorUserSettings(context);
        return (userSetting != null && isUseVentorUserSettings) ? userSetting : getGlobalVentorSetting(context);
    }

    /**
     * User copy, stored and parsed the same way as the global one.
     */
    public static void setUserVentorSetting(Context context, String json) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(VENTOR_USER_SETTINGS, json).apply();
    }

    public static void resetUserVentorSetting(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().remove(VENTOR_USER_SETTINGS).apply();
    }

    public static OperationTypeSetting getUserVentorSetting(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String json = pref.getString(VENTOR_USER_SETTINGS, null);
        if (!ValueHelper.isEmpty(json)) {
            Gson gson = new Gson();
            return gson.fromJson(json, OperationTypeSetting.class);
        }

        return null;
    }

    /**
     * Literal key MANDATORY_ENTERING_PASSWORD, default false.
     */
    public static boolean isMandatoryPassword(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("MANDATORY_ENTERING_PASSWORD", false);
    }

    /**
     * The list literal contains warehouse_lifetime, so the contains check holds and the result is
     * the ENABLE_NOTIFIC flag, which defaults to true.
     */
    public static boolean isNotificationsEnabled(final Context context) {
        List<String> listNotification = Arrays.asList(
                "google_play", "warehouse_enterprise", "warehouse_lifetime");
        return listNotification.contains("warehouse_lifetime") &&
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ENABLE_NOTIFIC, true);
    }


    /**
     * Saves positions only for movable items, numbered by a counter that skips fixed ones: items A
     * (movable), B (fixed), C (movable) give A=0 and C=1, and no key is written for B. All puts go
     * through one editor and are applied together; keys of items no longer in the list keep their
     * old values.
     */
    public static void saveMainMenu(Context context, List<WarehouseHomeActivity.HomeMenuItem> menuItems) {
        int counter = 0;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (WarehouseHomeActivity.HomeMenuItem menuItem : menuItems) {
            // Need to save only movable items.
            if (menuItem.isMovable()) {
                editor.putInt(menuItem.getKey(), counter);
                counter++;
            }
        }
        editor.apply();
    }

    /**
     * Returns 0 for a key never saved, the same value the first movable item receives in
     * saveMainMenu.
     */
    public static int getPriority(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
    }

    /**
     * Written through the framework PreferenceManager; expireDateEnable reads this flag.
     */
    public static void setExpireModuleEnable(Context context, boolean isEnable) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(MODULE_EXPIRE_DATE_ENABLED_KEY, isEnable).apply();
    }

    /**
     * Obtains the default preferences through the androidx PreferenceManager, while
     * printNodeEnabled reads through the framework android.preference one.
     */
    public static void setPrintNodeModuleEnable(Context context, boolean isEnable) {
        final SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(MODULE_PRINT_NODE_ENABLED_KEY, isEnable).apply();
    }

    public static void setAccountingEnable(Context context, boolean isEnable) {
        final SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(MODULE_ACCOUNTING_ENABLED_KEY, isEnable).apply();
    }

    /**
     * batchEnabled reads this flag back with default false.
     */
    public static void setBatchEnable(Context context, boolean isEnable) {
        final SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(MODULE_BATCH_ENABLED_KEY, isEnable).apply();
    }

    public static boolean batchEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(MODULE_BATCH_ENABLED_KEY, false);
    }

    public static void setHandlingUnitsEnable(Context context, boolean isEnable) {
        final SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(MODULE_HANDLING_UNITS_ENABLED_KEY, isEnable).apply();
    }

    public static boolean handlingUnitsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(MODULE_HANDLING_UNITS_ENABLED_KEY, false);
    }

    public static boolean printNodeEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(MODULE_PRINT_NODE_ENABLED_KEY, false);
    }

    /**
     * True if either ALLOW_EXPIRATION_DATES or MODULE_EXPIRE_DATE_ENABLED_KEY is set; the second
     * is read only when the first is false.
     */
    public static boolean expireDateEnable(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(ErpPreference.ALLOW_EXPIRATION_DATES, false) ||
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean(MODULE_EXPIRE_DATE_ENABLED_KEY, false);
    }

    /**
     * Flag read by getChooseScannerDialogFlag, default false.
     */
    public static void setChooseScannerDialogFlag(Context context, boolean checked) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(CHOOSE_SCANNER_DIALOG_KEY, checked).apply();
    }

    public static boolean getChooseScannerDialogFlag(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CHOOSE_SCANNER_DIALOG_KEY, false);
    }

    public static void storeVersionCode(Context context, int versionCode) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt(VERSION_CODE, versionCode).apply();
    }

    /**
     * Returns 1 when nothing was stored, so a stored 1 and a missing value look the same.
     */
    public static int getVersionCode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(VERSION_CODE, 1);
    }

    /**
     * Writes each entry under getUniquePrefixKeyForUser plus the map key, all in one editor
     * applied at the end; with user id 7, server URL "srv" and database "stock", key "group_x" is
     * stored as "7srvstockgroup_x". The prefix is recomputed for each entry, and a null Boolean
     * value fails on unboxing.
     */
    public static void setOdoo15Preferences(Context context, Map<String, Boolean> accessMap) {
        final SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for (Map.Entry<String, Boolean> accessEntry : accessMap.entrySet()) {
            preferencesEditor.putBoolean(getUniquePrefixKeyForUser(context) + accessEntry.getKey(), accessEntry.getValue());
        }
        preferencesEditor.apply();
    }

    /**
     * Strips the module name with ValueHelper.removeModuleName before adding the user prefix,
     * matching the keys that getOdoo15Preferences looks up.
     */
    public static void removeOdoo15Preference(Context context, String preferenceKey) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(getUniquePrefixKeyForUser(context) + ValueHelper.removeModuleName(preferenceKey)).apply();
    }

    /**
     * Reads the key exactly as passed, without the user prefix, which pairs it with
     * setOdoo15Access.
     */
    public static boolean hasOdoo15Access(Context context, String preferenceKey) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(preferenceKey, false);
    }

    public static boolean isAllowAddNewItem(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("add_new_item_setting", false);
    }

    public static boolean showShortLocationName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_short_location", false);
    }

    /**
     * Writes the key as given, without prefix; missing keys read as false in hasOdoo15Access.
     */
    public static void setOdoo15Access(Context context, String preferenceKey, boolean hasAccess) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(preferenceKey, hasAccess).apply();
    }

    public static void setIsAdmin(Context context, boolean isAdmin) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_ADMIN, isAdmin).apply();
    }

    public static boolean isAdmin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_ADMIN, false);
    }

    public static void setHasAccessToSaleOrders(Context context, boolean hasAccess) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(HAS_ACCESS_TO_SALE_ORDERS, hasAccess).apply();
    }

    public static boolean hasAccessToSaleOrders(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(HAS_ACCESS_TO_SALE_ORDERS, false);
    }

    public static void setWhManager(Context context, boolean isManager) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(WH_MANAGER, isManager).apply();
    }

    public static boolean isWhManager(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(WH_MANAGER, false);
    }

    /**
     * For each known key, strips the module name and copies the value only if the prefixed key
     * exists, so absent keys are left out instead of being reported as false. The result is keyed
     * by the stripped names and is empty when none are stored.
     */
    public static Map<String, Boolean> getOdoo15Preferences(Context context, String[] knownPreferencesKeys) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, Boolean> loadedPreferences = new HashMap<>();
        for (String preferenceKey : knownPreferencesKeys) {
            String key = ValueHelper.removeModuleName(preferenceKey);
            if (pref.contains(getUniquePrefixKeyForUser(context) + key)) {
                loadedPreferences.put(key, pref.getBoolean(getUniquePrefixKeyForUser(context) + key, false));
            }
        }
        return loadedPreferences;
    }

    /**
     * Concatenates user id, server URL and database with no separator: user id 7, URL "srv" and
     * database "stock" give "7srvstock". A missing URL contributes the text "null". ErpService
     * must hold a session, since getUserId and getDb are called on it.
     */
    public static String getUniquePrefixKeyForUser(Context context) {
        return ErpService.getInstance().getSession().getUserId()
                + getServerUrl(context)
                + ErpService.getInstance().getSession().getDb();
    }

    public static boolean getIsVentorBaseModuleInstalled(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(IS_VENTOR_BASE_MODULE_INSTALLED, false);
    }

    public static void setIsVentorBaseModuleInstalled(Context context, boolean isInstalled) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(IS_VENTOR_BASE_MODULE_INSTALLED, isInstalled).apply();
    }

    public static boolean getIsQualityChecksAvailable(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(IS_QUALITY_CHECKS_AVAILABLE, false);
    }

    public static void setIsQualityChecksAvailable(Context context, boolean isAvailable) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(IS_QUALITY_CHECKS_AVAILABLE, isAvailable).apply();
    }

    /**
     * This and the two menu checks below treat a missing key as enabled.
     */
    public static boolean isInternalTransfersMenuEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ACCESS_INSTANT_MOVE, true);
    }

    public static boolean isExternalTransfersMenuEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(EXTERNAL_TRANSFERS_MENU_ENABLED, true);
    }

    public static boolean isInstantInventoryMenuEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ACCESS_INSTANT_INVENTORY, true);
    }

    /**
     * Returns "" until a version is stored; getDirectPrintModuleVersion behaves the same way.
     */
    public static String getVentorBaseModuleVersion(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(VENTOR_BASE_MODULE_VERSION, "");
    }

    public static void setVentorBaseModuleVersion(Context context, String version) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(VENTOR_BASE_MODULE_VERSION, version).apply();
    }

    public static String getDirectPrintModuleVersion(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(DIRECT_PRINT_MODULE_VERSION, "");
    }

    public static void setDirectPrintModuleVersion(Context context, String version) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(DIRECT_PRINT_MODULE_VERSION, version).apply();
    }

    public static boolean getHasAllowedWarehouseOperations(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(HAS_ALLOWED_WAREHOUSE_OPERATIONS, false);
    }

    public static void setHasAllowedWarehouseOperations(Context context, boolean hasAccess) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(HAS_ALLOWED_WAREHOUSE_OPERATIONS, hasAccess).apply();
    }

    public static Boolean getAutoLogoutAfterLeavingApp(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(AUTO_LOGOUT_AFTER_LEAVING_APP, false);
    }

    public static Boolean getAutoLogoutWhenLockDevice(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(AUTO_LOGOUT_AFTER_LOCK_DEVICE, false);
    }

    /**
     * Returns the stored long, 0 when unset, boxed as a Long.
     */
    public static Long getInactivityTimer(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong(INACTIVITY_TIMER, 0L);
    }

    /**
     * timer is unboxed for putLong, so a null argument throws.
     */
    public static void setInactivityTimer(Context context, Long timer) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putLong(INACTIVITY_TIMER, timer).apply();
    }

    /**
     * Serializes the whole list with GsonHelper; getBarcodeRules parses it back with a TypeToken
     * for List<BarcodeRule>.
     */
    public static void setBarcodeRules(Context context, List<BarcodeRule> rules) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(BARCODE_RULES, GsonHelper.getGson().toJson(rules)).apply();
    }

    /**
     * Returns null when nothing is stored, the text is empty, or it parses to an empty list;
     * otherwise each parsed rule goes through BarcodeRule.converter() via
     * ValueHelper.convertRecords, and that converted list is returned.
     */
    public static List<BarcodeRule> getBarcodeRules(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String rulesData = pref.getString(BARCODE_RULES, null);
        if (!ValueHelper.isEmpty(rulesData)) {
            List<BarcodeRule> rules = GsonHelper.getGson().fromJson(
                    rulesData, new TypeToken<List<BarcodeRule>>() {
                    }.getType());
            if (!ValueHelper.isEmpty(rules)) {
                return ValueHelper.convertRecords(rules, BarcodeRule.converter());
            }
        }
        return null;
    }

    /**
     * Device note, customer id, license id and payment id all return "" when unset.
     */
    public static String getDeviceNote(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(EDD_DEVICE_NOTE, "");
    }

    public static void setDeviceNote(Context context, String deviceNote) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(EDD_DEVICE_NOTE, deviceNote).apply();
    }

    public static String getCustomerId(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(EDD_CUSTOMER_ID, "");
    }

    public static void setCustomerId(Context context, String customerId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(EDD_CUSTOMER_ID, customerId).apply();

    }

    public static String getLicenseId(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(EDD_LICENSE_ID, "");
    }

    public static void setLicenseId(Context context, String licenseId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(EDD_LICENSE_ID, licenseId).apply();

    }

    public static String getPaymentId(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(GP_PAYMENT_ID, "");
    }

    /**
     * Cuts the id at the first "..": "abc..2..x" is stored as "abc". An id without ".." is stored
     * unchanged; a null id throws on contains.
     */
    public static void setPaymentId(Context context, String paymentId) {
        if (paymentId.contains("..")) {
            paymentId = paymentId.substring(0, paymentId.indexOf(".."));
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(GP_PAYMENT_ID, paymentId).apply();

    }

    /**
     * Defaults to false; setConnectedToOdoo only ever writes true.
     */
    public static boolean isConnectedToOdoo(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IS_CONNECTED_TO_ODOO_KEY, false);
    }

    public static void setConnectedToOdoo(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_CONNECTED_TO_ODOO_KEY, true).apply();
    }

    /**
     * Falls back to "en" when no language is stored.
     */
    public static String getAppLocalisation(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(APP_LANGUAGE, "en");
    }

    public static void setAppLocalisation(Context context, String appLang) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(APP_LANGUAGE, appLang).apply();
    }

    /**
     * The key is the active user hash followed by the constant; while no hash is stored,
     * concatenation gives the prefix "null", so that state shares one flag.
     */
    public static Boolean doNotShowDialogChecked(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(ErpPreference.getActiveUserHash(context) + IS_DON_T_SHOW_DIALOG_CHECKED, false);
    }

    /**
     * Writes under the same hash-prefixed key; a null checked value fails when unboxed for
     * putBoolean.
     */
    public static void setDoNotShowDialogChecked(Context context, Boolean checked) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean(ErpPreference.getActiveUserHash(context) + IS_DON_T_SHOW_DIALOG_CHECKED, checked).apply();
    }

    public static Boolean isTrialGPWasUsed(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(IS_TRIAL_GP_WAS_USED, false);
    }

    public static void setTrialGpWasUsed(Context context, Boolean used) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(IS_TRIAL_GP_WAS_USED, used).apply();
    }

    public static void setAccessWriteProduct(Context context, boolean isAccess) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(ACCESS_WRITE_PRODUCT, isAccess).apply();
    }

    public static boolean getAccessWriteProduct(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ACCESS_WRITE_PRODUCT, false);
    }

    public static boolean allowMultiplePackages(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ALLOW_MULTIPLE_PACKAGES, false);
    }

    /**
     * With no stored value Gson receives null and returns null; after resetWorkstations the stored
     * text "null" also parses to null.
     */
    public static ErpIdPair getDefaultWorkstation(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String data = preferences.getString(DEFAULT_WORKSTATION_KEY, null);

        Gson gson = new Gson();
        return gson.fromJson(data, ErpIdPair.class);
    }

    /**
     * A null workstation is stored as the text "null".
     */
    public static void setDefaultWorkstation(Context context, ErpIdPair workstation) {
        Gson gson = new Gson();
        String json = gson.toJson(workstation);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(DEFAULT_WORKSTATION_KEY, json).apply();
    }

    public static void setWorkstations(Context context, List<ErpIdPair> workstations) {
        Gson gson = new Gson();
        String json = gson.toJson(workstations);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(WORKSTATIONS_LIST_KEY, json).apply();
    }

    /**
     * Returns a new empty list when the key is missing; otherwise parses the JSON list anew on
     * each call.
     */
    public static List<ErpIdPair> getWorkstations(Context context) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String data = preferences.getString(WORKSTATIONS_LIST_KEY, null);

        if (data == null) return new ArrayList<ErpIdPair>();

        Type type = new TypeToken<List<ErpIdPair>>(){}.getType();

        Gson gson = new Gson();
        return gson.fromJson(data, type);
    }

    /**
     * Leaves "null" as the default workstation and "[]" as the list, so getDefaultWorkstation
     * returns null and getWorkstations an empty list.
     */
    public static void resetWorkstations(Context context) {
        setDefaultWorkstation(context, null);
        setWorkstations(context, new ArrayList<>());
    }

    /**
     * Stored as text; getOdooVersion returns "" until a version is set.
     */
    public static void storeOdooVersion(Context context, String version) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putString(ODOO_VERSION, version).apply();
    }

    public static String getOdooVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(ODOO_VERSION, "");
    }

}
