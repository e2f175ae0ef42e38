package com.bririzo.merp.remote;

import org.apache.http.client.HttpResponseException;

import java.io.IOException;

/**
 * Tells a failure to reach the server (no network, unknown host, refused connection, timeout) apart
 * from an answer the server gave.
 */
public final class ConnectionFailure {

    private ConnectionFailure() {
    }

    /**
     * True when the error, or one of its causes, is an I/O error of the connection. An HTTP error
     * status (the server answered) is not a connection failure.
     *
     * @param error the failure given to onFailure; null gives false
     * @return whether the server could not be reached
     */
    public static boolean isConnectionFailure(Throwable error) {
        Throwable current = error;
        int depth = 0;
        while (current != null && depth < 10) {
            if (current instanceof HttpResponseException) {
                return false;
            }
            if (current instanceof IOException) {
                return true;
            }
            if (current.getCause() == current) {
                break;
            }
            current = current.getCause();
            depth++;
        }
        return false;
    }
}
