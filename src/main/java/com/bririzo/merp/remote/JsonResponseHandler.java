package com.bririzo.merp.remote;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpError;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.util.LoadHelper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;

/**
 * Callbacks of one JSON-RPC call to the ERP server. The {@link ResponseHandlerDecorator} that
 * carries the HTTP exchange parses the reply into {@code T} and calls:
 * <ul>
 * <li>{@link #onSuccess(Object)} for a reply with a result;</li>
 * <li>{@link #onFail(ErpBaseResponse)} for a reply with a JSON-RPC error (an expired session too);</li>
 * <li>{@link #onFailure(int, Header[], byte[], Throwable)} and then
 * {@link #onFailure(Throwable, String)} when the server could not be reached, answered with an
 * HTTP error, or sent a reply that could not be parsed;</li>
 * <li>{@link #onFinish()} last, in every case.</li>
 * </ul>
 * A silent handler skips the default error handling of {@link #onFail(ErpBaseResponse)}: the
 * error dialog, and the logout on an expired session.
 *
 * @param <T> type of the parsed reply
 */
public abstract class JsonResponseHandler<T> {

    private static final String TAG = "mERP";

    private final boolean mSilent;

    public JsonResponseHandler() {
        this(false);
    }

    /**
     * @param silent true when the caller handles errors itself: no error dialog and no logout
     *               on an expired session
     */
    public JsonResponseHandler(boolean silent) {
        mSilent = silent;
    }

    /**
     * The reply parsed without a JSON-RPC error.
     *
     * @param response parsed reply
     */
    public abstract void onSuccess(T response);

    /**
     * The server answered with a JSON-RPC error. Unless silent, an expired session logs the user
     * out and brings back the login screen, and any other error is shown in a dialog.
     *
     * @param response reply holding the error
     */
    public void onFail(ErpBaseResponse response) {
        final ErpError error = response != null ? response.getError() : null;
        Log.w(TAG, "Server error reply" + (error != null && error.isSessionExpired() ? ": session expired" : ""));
        if (mSilent || error == null) {
            return;
        }
        runOnMainThread(() -> {
            if (error.isSessionExpired()) {
                ErpService service = ErpService.peekInstance();
                if (service != null) {
                    LoadHelper.cleanSessionAndLogout(service.getContext());
                }
            } else {
                DialogUtil.showErrorMessage(error);
            }
        });
    }

    /**
     * HTTP-level failure as loopj reports it. By default it hands the error and the body as text
     * to {@link #onFailure(Throwable, String)}.
     */
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        String content = responseBody != null ? new String(responseBody, StandardCharsets.UTF_8) : null;
        onFailure(error, content);
    }

    /**
     * The call failed without a JSON-RPC reply: no connection, an HTTP error status or a reply
     * that could not be parsed.
     *
     * @param error   the failure, never null
     * @param content body of the reply, if any
     */
    public void onFailure(Throwable error, String content) {
        Log.w(TAG, "Request failed: " + content, error);
    }

    /**
     * Called last, after success or failure.
     */
    public void onFinish() {
    }

    /**
     * Transfer progress in percent (0..100).
     */
    public void publishProgress(float percent) {
    }

    /**
     * Transfer progress in bytes. By default it is turned into a percentage for
     * {@link #publishProgress(float)} when the total is known.
     */
    public void onProgress(int bytesWritten, int totalSize) {
        if (totalSize > 0) {
            publishProgress(Math.min(100f, bytesWritten * 100f / totalSize));
        }
    }

    /**
     * The type argument {@code T} as the handler's class declares it (for example
     * {@code new JsonResponseHandler<ErpDataResponse>() {...}}), or null when it cannot be read.
     */
    public Type getResponseType() {
        Class<?> type = getClass();
        while (type != null && type != Object.class) {
            Type superType = type.getGenericSuperclass();
            if (superType instanceof ParameterizedType
                    && ((ParameterizedType) superType).getRawType() == JsonResponseHandler.class) {
                Type argument = ((ParameterizedType) superType).getActualTypeArguments()[0];
                if (argument instanceof Class || argument instanceof ParameterizedType) {
                    return argument;
                }
                return null;
            }
            type = type.getSuperclass();
        }
        return null;
    }

    private static void runOnMainThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }
}
