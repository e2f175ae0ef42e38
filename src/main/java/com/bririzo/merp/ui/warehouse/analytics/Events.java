package com.bririzo.merp.ui.warehouse.analytics;

import com.bririzo.merp.util.Logger;
import com.bririzo.merp.util.analytics.AnalyticsProvider;
import com.bririzo.merp.util.analytics.CompositeAnalyticsRouter;

import java.util.HashMap;
import java.util.Map;

/**
 * The warehouse screens' analytics events. Each is one event name with the chosen item in
 * {@link #PARAM_ITEM}, sent through the analytics router; before the router exists they are only
 * logged.
 */
public final class Events {
    private static final String TAG = "Events";

    public static final String MAIN_MENU = "main_menu";
    public static final String MAIN_TOP_MENU = "main_top_menu";
    public static final String MAIN_SETTING = "main_setting";
    public static final String PICKING_DETAILS = "picking_details";
    public static final String IA_SESSION_START = "ia_session_start";
    public static final String IA_SESSION_END = "ia_session_end";
    public static final String PARAM_ITEM = "item";

    private Events() {
    }

    /**
     * A tile of the home screen's main menu was opened.
     */
    public static void eventMainMenu(String item) {
        send(MAIN_MENU, item);
    }

    /**
     * An entry of the home screen's top (overflow) menu was chosen.
     */
    public static void eventMainTopMenu(String item) {
        send(MAIN_TOP_MENU, item);
    }

    /**
     * A setting was changed.
     */
    public static void eventMainSetting(String item) {
        send(MAIN_SETTING, item);
    }

    /**
     * An action on the picking details screen.
     */
    public static void eventPickingDetails(String item) {
        send(PICKING_DETAILS, item);
    }

    /**
     * Sends an event with any parameters through the router.
     */
    public static void send(String name, Map<String, Object> params) {
        CompositeAnalyticsRouter router = AnalyticsProvider.INSTANCE.getRouter();
        if (router == null) {
            Logger.d(TAG, "No analytics router: " + name + " " + params);
            return;
        }
        router.logEvent(name, params);
    }

    private static void send(String name, String item) {
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_ITEM, item);
        send(name, params);
    }
}
