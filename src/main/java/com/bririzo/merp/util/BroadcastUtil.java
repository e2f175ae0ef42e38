package com.bririzo.merp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bririzo.merp.sync.SyncType;

/**
 * In-app broadcasts between screens: refresh requests, closing windows and the drawer menu, and
 * sync progress. All of them stay inside the process (LocalBroadcastManager).
 */
public final class BroadcastUtil {

    public static final String ACTION_REFRESH = "com.bririzo.merp.util.BroadcastUtil#ACTION_REFRESH";
    public static final String ACTION_CLOSE = "com.bririzo.merp.util.BroadcastUtil#ACTION_CLOSE";
    public static final String ACTION_CLOSE_NEW_WINDOW = "com.bririzo.merp.util.BroadcastUtil#ACTION_CLOSE_NEW_WINDOW";
    public static final String ACTION_CLOSE_MENU = "com.bririzo.merp.util.BroadcastUtil#ACTION_CLOSE_MENU";
    public static final String ACTION_PROGRESS = "com.bririzo.merp.util.BroadcastUtil#ACTION_PROGRESS";

    /**
     * Extra keys of the sync progress broadcast, read by BaseSyncFragment.
     */
    public static final String EXTRA_PROGRESS_MESSAGE = "BC_PROGRESS_MESSAGE";
    public static final String EXTRA_PROGRESS_TYPE = "BC_PROGRESS_TYPE";

    private BroadcastUtil() {
    }

    private static LocalBroadcastManager manager(Context context) {
        return LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    private static void send(Context context, Intent intent) {
        if (context != null) {
            manager(context).sendBroadcast(intent);
        }
    }

    /**
     * Registers the receiver for the given actions. A receiver registered before is removed
     * first, so registering again on every resume never delivers a broadcast twice.
     */
    private static void register(Context context, BroadcastReceiver receiver, String... actions) {
        if (context == null || receiver == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager manager = manager(context);
        manager.unregisterReceiver(receiver);
        manager.registerReceiver(receiver, filter);
    }

    /**
     * Screens showing server data reload it on this broadcast.
     */
    public static void sendRefreshBroadcast(Context context) {
        send(context, new Intent(ACTION_REFRESH));
    }

    /**
     * Asks the screen opened as a new window (a wizard, target "new") to close.
     */
    public static void sendCloseBroadcast(Context context) {
        send(context, new Intent(ACTION_CLOSE));
    }

    /**
     * Closes windows opened with target "new" after their action completed.
     */
    public static void sendCloseNewWindowBroadcast(Context context) {
        send(context, new Intent(ACTION_CLOSE_NEW_WINDOW));
    }

    /**
     * Closes the open drawer menu of the logged-in screens.
     */
    public static void sendCloseMenuBroadcast(Context context) {
        send(context, new Intent(ACTION_CLOSE_MENU));
    }

    /**
     * Reports sync progress to the sync set-up screens.
     */
    public static void sendProgressBroadcast(Context context, String message, SyncType type) {
        Intent intent = new Intent(ACTION_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS_MESSAGE, message);
        intent.putExtra(EXTRA_PROGRESS_TYPE, type);
        send(context, intent);
    }

    public static void registerRefreshReceiver(Context context, BroadcastReceiver receiver) {
        register(context, receiver, ACTION_REFRESH);
    }

    /**
     * The receiver gets both the close-new-window broadcast and the plain close broadcast of a
     * form's cancel button.
     */
    public static void registerCloseNewWindowReceiver(Context context, BroadcastReceiver receiver) {
        register(context, receiver, ACTION_CLOSE_NEW_WINDOW, ACTION_CLOSE);
    }

    public static void registerCloseMenuReceiver(Context context, BroadcastReceiver receiver) {
        register(context, receiver, ACTION_CLOSE_MENU);
    }

    public static void registerProgressReceiver(Context context, BroadcastReceiver receiver) {
        register(context, receiver, ACTION_PROGRESS);
    }

    public static void unRegisterReceiver(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        manager(context).unregisterReceiver(receiver);
    }
}
