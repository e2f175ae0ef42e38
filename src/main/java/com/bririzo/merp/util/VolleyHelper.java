package com.bririzo.merp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.ErpSession;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's Volley request queue and image loader. Images come from the ERP server: requests to
 * the server's host carry the session cookie of the logged-in user. Decoded bitmaps are kept in a
 * memory cache of an eighth of the heap; responses also go to Volley's disk cache.
 */
public final class VolleyHelper {
    private static final String TAG = "VolleyHelper";

    private static RequestQueue sRequestQueue;
    private static ImageLoader sImageLoader;
    private static BitmapCache sBitmapCache;
    private static Context sContext;

    private VolleyHelper() {
    }

    /**
     * Builds the queue and the image loader once per application (once per process on a device).
     */
    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sRequestQueue != null && appContext == sContext) {
            return;
        }
        if (sRequestQueue != null) {
            sRequestQueue.stop();
        }
        // The context the server address and the disk cache belong to.
        sContext = appContext;
        sRequestQueue = Volley.newRequestQueue(sContext, new SessionHurlStack());
        sBitmapCache = new BitmapCache((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
        sImageLoader = new ImageLoader(sRequestQueue, sBitmapCache);
    }

    public static synchronized RequestQueue getRequestQueue() {
        checkInit();
        return sRequestQueue;
    }

    public static synchronized ImageLoader getImageLoader() {
        checkInit();
        return sImageLoader;
    }

    /**
     * Forgets the image at url in both caches (every size it was decoded at), so the next request
     * loads it from the server again.
     */
    public static synchronized void removeFromCache(String url) {
        checkInit();
        if (url == null) {
            return;
        }
        sRequestQueue.getCache().remove(url);
        sBitmapCache.removeUrl(url);
    }

    private static void checkInit() {
        if (sRequestQueue == null) {
            throw new IllegalStateException("VolleyHelper.init was not called");
        }
    }

    /**
     * Adds the session cookie to requests for the ERP server's host.
     */
    private static class SessionHurlStack extends HurlStack {
        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            HttpURLConnection connection = super.createConnection(url);
            String sessionId = currentSessionId();
            if (sessionId != null && isServerHost(url)) {
                connection.setRequestProperty("Cookie", "session_id=" + sessionId);
            }
            return connection;
        }

        private static String currentSessionId() {
            try {
                ErpSession session = ErpService.getInstance().getSession();
                String sessionId = session == null ? null : session.getSessionId();
                return ValueHelper.isEmpty(sessionId) ? null : sessionId;
            } catch (RuntimeException e) {
                Logger.w(TAG, "No session for image request", e);
                return null;
            }
        }

        @SuppressWarnings("deprecation")
        private static boolean isServerHost(URL url) {
            String serverUrl = ErpPreference.getServerUrl(sContext);
            if (ValueHelper.isEmpty(serverUrl)) {
                return false;
            }
            String serverHost = Uri.parse(serverUrl).getHost();
            return serverHost != null && serverHost.equalsIgnoreCase(url.getHost());
        }
    }

    /**
     * Memory cache of decoded bitmaps, sized in bytes. ImageLoader keys hold the requested size
     * followed by the url.
     */
    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
        BitmapCache(int maxBytes) {
            super(Math.max(1, maxBytes));
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }

        void removeUrl(String url) {
            List<String> keys = new ArrayList<>(snapshot().keySet());
            for (String key : keys) {
                if (key.endsWith(url)) {
                    remove(key);
                }
            }
        }
    }
}
