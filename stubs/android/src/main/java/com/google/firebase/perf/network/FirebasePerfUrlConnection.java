// Stands in for com.google.firebase.perf.network.FirebasePerfUrlConnection of the Firebase
// Performance Monitoring SDK, which no registry here serves. It hands the connection back as it is:
// no network metrics are taken or sent.
package com.google.firebase.perf.network;

import java.io.IOException;

/**
 * URL connection instrumentation entry point.
 */
public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
