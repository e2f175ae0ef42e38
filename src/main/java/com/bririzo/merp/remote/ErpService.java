package com.bririzo.merp.remote;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;
import com.bririzo.merp.remote.dto.response.model.ErpVersionInfo;
import com.bririzo.merp.remote.v6.ErpV6AuthService;
import com.bririzo.merp.remote.v6.ErpV6DataService;
import com.bririzo.merp.remote.v6.ErpV6MenuService;
import com.bririzo.merp.remote.v8.ErpV8DataService;
import com.bririzo.merp.remote.v8.ErpV8MenuService;
import com.bririzo.merp.util.CustomBehavior;
import com.bririzo.merp.util.ErpPreference;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.params.ClientPNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Entry point to the ERP server: holds the session, the server version and the HTTP clients, and
 * hands out the data, menu and auth services that fit the server version (the v6 services for
 * 6.x servers, the newer ones otherwise).
 */
public class ErpService {

    private static final String TAG = "mERP";
    private static final String SESSION_COOKIE = "session_id";
    private static final int TIMEOUT_MS = 60 * 1000;

    private static ErpService INSTANCE;

    private final Context mContext;
    private final PersistentCookieStore mCookieStore;
    private final AsyncHttpClient mAsyncHttpClient;
    private final SyncHttpClient mSyncHttpClient;
    private final AtomicInteger mRequestId = new AtomicInteger(0);

    private ErpSession mSession;
    private ErpVersionInfo mVersionInfo;
    private CustomBehavior mCustomBehavior;

    private ErpDataService mDataService;
    private ErpMenuService mMenuService;
    private ErpAuthService mAuthService;
    private ErpDataService mV6DataService;
    private ErpMenuService mV6MenuService;
    private ErpAuthService mV6AuthService;

    /**
     * Creates the shared instance: HTTP clients with a persistent cookie store, and the session,
     * version and custom behaviour stored in the preferences.
     */
    public static synchronized void init(Context context) {
        INSTANCE = new ErpService(context.getApplicationContext());
    }

    /**
     * The shared instance; {@link #init(Context)} must have run.
     */
    public static ErpService getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("ErpService not initialized. Did you forget call init(context)?");
        }
        return INSTANCE;
    }

    /**
     * The shared instance, or null before {@link #init(Context)}.
     */
    public static ErpService peekInstance() {
        return INSTANCE;
    }

    private ErpService(Context context) {
        mContext = context;
        mCookieStore = new PersistentCookieStore(context);

        mAsyncHttpClient = new AsyncHttpClient();
        mAsyncHttpClient.setCookieStore(mCookieStore);
        mAsyncHttpClient.setTimeout(TIMEOUT_MS);
        mAsyncHttpClient.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        mAsyncHttpClient.setEnableRedirects(true);

        mSyncHttpClient = new SyncHttpClient();
        mSyncHttpClient.setCookieStore(mCookieStore);
        mSyncHttpClient.setTimeout(TIMEOUT_MS);
        mSyncHttpClient.getHttpClient().getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        mSyncHttpClient.setEnableRedirects(true);

        ErpSession stored = null;
        try {
            stored = ErpPreference.getSession(context);
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to read the stored session", e);
        }
        mSession = stored != null ? stored : new ErpSession();

        try {
            mVersionInfo = ErpPreference.getVersionInfo(context);
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to read the stored server version", e);
        }
        mCustomBehavior = parseCustomBehavior(ErpPreference.getCustomBehavior(context));
    }

    public Context getContext() {
        return mContext;
    }

    public AsyncHttpClient getAsyncHttpClient() {
        return mAsyncHttpClient;
    }

    /**
     * The next JSON-RPC request id.
     */
    public int incRequestId() {
        return mRequestId.incrementAndGet();
    }

    //region Session

    /**
     * The current session; never null (an empty session when nobody is logged in).
     */
    public synchronized ErpSession getSession() {
        if (mSession == null) {
            mSession = new ErpSession();
        }
        return mSession;
    }

    /**
     * Makes the session current and stores it. Without a session id in the session, the id of the
     * server's session cookie is taken. A null session is the same as {@link #clearSession()}.
     */
    public synchronized void setSession(ErpSession session) {
        if (session == null) {
            clearSession();
            return;
        }
        String cookieSession = getSessionCookie();
        if (isEmpty(session.getSessionId())) {
            session.setSessionId(cookieSession);
        } else if (!session.getSessionId().equals(cookieSession)) {
            setSessionCookie(session.getSessionId());
        }
        mSession = session;
        ErpPreference.persistSession(session, mContext);
    }

    /**
     * Forgets the session here: an empty session, no stored session, no cookies.
     */
    public synchronized void clearSession() {
        mSession = new ErpSession();
        ErpPreference.persistSession(null, mContext);
        mCookieStore.clear();
    }

    /**
     * The value of the server's session cookie, or null.
     */
    public String getSessionCookie() {
        String host = getServerHost();
        String value = null;
        for (Cookie cookie : mCookieStore.getCookies()) {
            if (SESSION_COOKIE.equals(cookie.getName())) {
                if (host == null || cookie.getDomain() == null || host.equalsIgnoreCase(cookie.getDomain())) {
                    return cookie.getValue();
                }
                value = cookie.getValue();
            }
        }
        return value;
    }

    /**
     * Sets the server's session cookie, so calls carry the given session.
     */
    public void setSessionCookie(String sessionId) {
        String host = getServerHost();
        if (isEmpty(sessionId) || host == null) {
            return;
        }
        BasicClientCookie cookie = new BasicClientCookie(SESSION_COOKIE, sessionId);
        cookie.setDomain(host);
        cookie.setPath("/");
        mCookieStore.addCookie(cookie);
    }

    private String getServerHost() {
        String url = ErpPreference.getServerUrl(mContext);
        if (isEmpty(url)) {
            return null;
        }
        try {
            return Uri.parse(url.trim()).getHost();
        } catch (RuntimeException e) {
            return null;
        }
    }

    //endregion

    //region Version

    /**
     * The server version read at login, or null before any login.
     */
    public ErpVersionInfo getVersionInfo() {
        return mVersionInfo;
    }

    /**
     * The server version read at login; an empty version object (unknown version) instead of null.
     */
    public ErpVersionInfo getVersionInfoSilent() {
        ErpVersionInfo info = mVersionInfo;
        return info != null ? info : new ErpVersionInfo();
    }

    /**
     * Sets and stores the server version; the services follow it.
     */
    public void setVersionInfo(ErpVersionInfo versionInfo) {
        mVersionInfo = versionInfo;
        Context application = mContext.getApplicationContext();
        if (application instanceof Application) {
            ErpPreference.persistVersionInfo(versionInfo, (Application) application);
        }
    }

    /**
     * The major version of the server (6, 7, ... 18), or 0 when unknown.
     */
    public int getMajorVersion() {
        ErpVersionInfo info = mVersionInfo;
        return info != null ? info.getMajorVersion() : 0;
    }

    private boolean isVersion(int version) {
        return getMajorVersion() == version;
    }

    private boolean isVersionAtLeast(int version) {
        return getMajorVersion() >= version;
    }

    public boolean isV6() {
        return isVersion(6);
    }

    public boolean isV7() {
        return isVersion(7);
    }

    public boolean isV8() {
        return isVersion(8);
    }

    /**
     * Known version below 8.
     */
    public boolean isBelowV8() {
        int version = getMajorVersion();
        return version > 0 && version < 8;
    }

    public boolean isV8AndHigher() {
        return isVersionAtLeast(8);
    }

    public boolean isV9AndHigher() {
        return isVersionAtLeast(9);
    }

    public boolean isV9And10() {
        int version = getMajorVersion();
        return version == 9 || version == 10;
    }

    /**
     * Version 9 warehouse behaviour: x2many changes are sent as one replace list, inventories are
     * cancelled back to draft.
     */
    public boolean isV9Warehouse() {
        return isVersion(9);
    }

    public boolean isV10() {
        return isVersion(10);
    }

    public boolean isV10AndHigher() {
        return isVersionAtLeast(10);
    }

    public boolean isV11() {
        return isVersion(11);
    }

    public boolean isV11AndHigher() {
        return isVersionAtLeast(11);
    }

    public boolean isV12() {
        return isVersion(12);
    }

    public boolean isV12AndHigher() {
        return isVersionAtLeast(12);
    }

    /**
     * Version 13 API and higher (image URLs, translations, allowed companies).
     */
    public boolean isV13() {
        return isVersionAtLeast(13);
    }

    public boolean isV13AndHigher() {
        return isVersionAtLeast(13);
    }

    public boolean isV13Only() {
        return isVersion(13);
    }

    /**
     * Version 14 API and higher.
     */
    public boolean isV14() {
        return isVersionAtLeast(14);
    }

    public boolean isV14Only() {
        return isVersion(14);
    }

    public boolean isV14AndHigher() {
        return isVersionAtLeast(14);
    }

    public boolean isV15AndHigher() {
        return isVersionAtLeast(15);
    }

    /**
     * Version 17 API and higher (picked flag on move lines).
     */
    public boolean isV17() {
        return isVersionAtLeast(17);
    }

    public boolean isV18andHigher() {
        return isVersionAtLeast(18);
    }

    //endregion

    //region Services

    /**
     * The data service for the server version.
     */
    public synchronized ErpDataService getDataService() {
        if (isV6()) {
            if (mV6DataService == null) {
                mV6DataService = new ErpV6DataService(mContext, this, mAsyncHttpClient, mSyncHttpClient);
            }
            return mV6DataService;
        }
        if (mDataService == null) {
            mDataService = new ErpV8DataService(mContext, this, mAsyncHttpClient, mSyncHttpClient);
        }
        return mDataService;
    }

    /**
     * The menu service for the server version.
     */
    public synchronized ErpMenuService getMenuService() {
        if (isV6()) {
            if (mV6MenuService == null) {
                mV6MenuService = new ErpV6MenuService(mContext, this, mAsyncHttpClient, mSyncHttpClient);
            }
            return mV6MenuService;
        }
        if (mMenuService == null) {
            mMenuService = new ErpV8MenuService(mContext, this, mAsyncHttpClient, mSyncHttpClient);
        }
        return mMenuService;
    }

    /**
     * The auth service for the server version.
     */
    public synchronized ErpAuthService getAuthService() {
        if (isV6()) {
            if (mV6AuthService == null) {
                mV6AuthService = new ErpV6AuthService(mContext, this, mAsyncHttpClient, mSyncHttpClient);
            }
            return mV6AuthService;
        }
        if (mAuthService == null) {
            mAuthService = new ErpAuthService(mContext, this, mAsyncHttpClient, mSyncHttpClient);
        }
        return mAuthService;
    }

    //endregion

    //region Custom behaviour

    /**
     * The customer-specific behaviour in force; {@link CustomBehavior#NONE} when there is none.
     */
    public CustomBehavior getCustomBehavior() {
        return mCustomBehavior;
    }

    /**
     * Sets the behaviour from its stored JSON.
     */
    public void setCustomBehavior(String behaviorJson) {
        mCustomBehavior = parseCustomBehavior(behaviorJson);
    }

    public void resetCustomBehavior() {
        mCustomBehavior = CustomBehavior.NONE;
    }

    public boolean isCustomBehavior(CustomBehavior behavior) {
        return behavior != null && behavior.equals(mCustomBehavior);
    }

    private static CustomBehavior parseCustomBehavior(String behaviorJson) {
        CustomBehavior behavior = CustomBehavior.fromJson(behaviorJson);
        return behavior != null ? behavior : CustomBehavior.NONE;
    }

    //endregion

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
