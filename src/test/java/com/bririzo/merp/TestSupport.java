package com.bririzo.merp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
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
        System.setProperty("merp.licence.legacy.url", server.getUrl());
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
}
