package com.bririzo.merp.remote;

import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.util.GsonHelper;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;

/**
 * The loopj handler of one JSON-RPC call: it parses the HTTP reply into {@code T} and routes it to
 * the wrapped {@link JsonResponseHandler}. A reply carrying {@code "error"} goes to
 * {@link JsonResponseHandler#onFail(ErpBaseResponse)}, any other parsed reply to
 * {@link JsonResponseHandler#onSuccess(Object)}. HTTP and I/O errors, and replies that cannot be
 * parsed (or parse to null), go to the onFailure callbacks. onFinish always runs last.
 * <p>
 * Subclasses override {@link #parseResponse(String)} or {@link #parseResponse(JsonReader)}. By
 * default the reply is read with the app's Gson into the type given to the constructor, or else
 * the type argument the handler's class declares.
 *
 * @param <T> type of the parsed reply
 */
public class ResponseHandlerDecorator<T> extends AsyncHttpResponseHandler {

    private static final String TAG = "mERP";

    private final JsonResponseHandler<T> mHandler;
    private final Type mType;

    public ResponseHandlerDecorator(JsonResponseHandler<T> handler) {
        this(handler, null);
    }

    /**
     * @param handler callbacks to call
     * @param type    type to parse the reply into by default; null to use the handler's type
     *                argument
     */
    public ResponseHandlerDecorator(JsonResponseHandler<T> handler, Type type) {
        super();
        mHandler = handler;
        mType = type;
    }

    public JsonResponseHandler<T> getHandler() {
        return mHandler;
    }

    /**
     * Parses the raw reply text. By default it reads it through {@link #parseResponse(JsonReader)}.
     *
     * @param rawResponse body of the HTTP reply
     * @return parsed reply; null counts as a failure
     */
    public T parseResponse(String rawResponse) {
        JsonReader reader = new JsonReader(new StringReader(rawResponse));
        reader.setLenient(true);
        return parseResponse(reader);
    }

    /**
     * Parses the reply from a reader. By default Gson reads it into the decorator's type.
     *
     * @param reader reader over the reply body
     * @return parsed reply; null counts as a failure
     */
    public T parseResponse(JsonReader reader) {
        Type type = mType;
        if (type == null && mHandler != null) {
            type = mHandler.getResponseType();
        }
        if (type == null) {
            throw new IllegalStateException("No reply type to parse into");
        }
        return GsonHelper.getGson().fromJson(reader, type);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        if (mHandler == null) {
            return;
        }
        final String content = responseBody != null ? new String(responseBody, StandardCharsets.UTF_8) : "";
        final T response;
        try {
            response = parseResponse(content);
        } catch (Throwable e) {
            Log.e(TAG, "Unable to parse reply", e);
            mHandler.onFailure(e, content);
            return;
        }
        if (response == null) {
            mHandler.onFailure(new IllegalStateException("Empty or unreadable reply"), content);
            return;
        }
        if (response instanceof ErpBaseResponse && ((ErpBaseResponse) response).getError() != null) {
            mHandler.onFail((ErpBaseResponse) response);
        } else {
            mHandler.onSuccess(response);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        if (mHandler == null) {
            return;
        }
        Throwable failure = error != null ? error : new IllegalStateException("HTTP status " + statusCode);
        mHandler.onFailure(statusCode, headers, responseBody, failure);
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        if (mHandler != null) {
            mHandler.onProgress((int) Math.min(Integer.MAX_VALUE, bytesWritten),
                    (int) Math.min(Integer.MAX_VALUE, totalSize));
        }
    }

    @Override
    public void onFinish() {
        if (mHandler != null) {
            mHandler.onFinish();
        }
    }
}
