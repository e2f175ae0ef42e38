package com.bririzo.merp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.bririzo.merp.enterprise.edd.VentorAppService;
import com.bririzo.merp.ui.login.SwitchUserActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * What the tests share: the ERP and licence server stand-ins on free local ports, and waiting for
 * replies while Android's main looper runs.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the licence server stand-in and points the app's licence clients at it.
     */
    public static LicenceServer startLicenceServer() throws IOException {
        LicenceServer server = LicenceServer.start(0);
        System.setProperty("merp.licence.url", server.getUrl());
        // The application built its licence client at start, before the property was set.
        VentorAppService.init(RuntimeEnvironment.getApplication());
        return server;
    }

    /**
     * Runs the main looper until the condition holds, failing after 20 seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static ErpServer startErpServer(String version) throws IOException {
        return ErpServer.start(0, version);
    }

    /**
     * Logs in as a user does: the launcher's form with the server's address, its first database,
     * the login and the password. Returns the launcher once it has opened the home screen (the
     * intent it started is still to be read with shadowOf(launcher).getNextStartedActivity()).
     */
    public static SwitchUserActivity logIn(ErpServer server, String login, String password) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SwitchUserActivity launcher = Robolectric.buildActivity(SwitchUserActivity.class, intent).setup().get();
        ((EditText) launcher.findViewById(R.id.server_url)).setText(server.getUrl());
        launcher.findViewById(R.id.btn_load_databases).performClick();
        Spinner databases = launcher.findViewById(R.id.database);
        waitFor("the database list", () -> databases.getCount() > 0);
        ((EditText) launcher.findViewById(R.id.login)).setText(login);
        ((EditText) launcher.findViewById(R.id.password)).setText(password);
        launcher.findViewById(R.id.btn_login).performClick();
        waitFor("the login", launcher::isFinishing);
        return launcher;
    }

    /** True when the server still knows the session (a call that needs one succeeds). */
    public static boolean serverKnowsSession(ErpServer server, String sessionId) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/web/session/get_session_info").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Cookie", "session_id=" + sessionId);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"jsonrpc\":\"2.0\",\"method\":\"call\",\"params\":{}}".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return !new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"error\"");
        }
    }
}
