package com.bririzo.merp.util;

import android.app.Activity;
import android.content.Context;

import com.bririzo.merp.BuildConfig;
import com.bririzo.merp.enterprise.PolicyManager;
import com.bririzo.merp.ui.scan.util.ItemSearchTask;
import com.bririzo.merp.ui.WarehouseHomeActivity;
import com.bririzo.merp.ui.home.HomeActivity;

/**
 * Build-wide configuration: the home screen of this build and the licensing policy.
 */
public final class Config {

    /**
     * Flavor whose home screen is the warehouse menu grid.
     */
    public static final String FLAVOR_WAREHOUSE_LIFETIME = "warehouse_lifetime";

    /**
     * Home screen of this build: the warehouse menu grid for the warehouse flavor, the full
     * client's menu otherwise. Login, logout and "back to home" all open this activity.
     */
    public static final Class<? extends Activity> HOME_ACTIVITY =
            FLAVOR_WAREHOUSE_LIFETIME.equals(BuildConfig.FLAVOR) ? WarehouseHomeActivity.class : HomeActivity.class;

    private Config() {
    }

    /**
     * Warehouse settings of this build.
     */
    public static final class Warehouse {

        /**
         * Gives the barcode-search settings of the warehouse screens.
         */
        public static final ScannerConfigFactory configFactory = new ScannerConfigFactory();

        private Warehouse() {
        }
    }

    /**
     * Makes the scanner configuration for a screen.
     */
    public static class ScannerConfigFactory {

        public ScannerConfig config(Context context) {
            return new ScannerConfig();
        }
    }

    /**
     * Where scanned codes are looked up, per kind of record.
     */
    public static class ScannerConfig {

        /**
         * Package types (and the product packagings serving as package types) are found by their
         * barcode field. Each call gives new settings, so a caller may change them.
         */
        public ItemSearchTask.ScannerSettings getPackagingType() {
            return new ItemSearchTask.ScannerSettings("barcode");
        }
    }

    /**
     * Licensing of this build.
     */
    public static final class License {

        /**
         * Creates the licence managers of this build and opens its purchase screen.
         */
        public static final PolicyManager policyManager = new PolicyManager();

        private License() {
        }
    }
}
