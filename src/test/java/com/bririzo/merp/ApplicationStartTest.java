/*
 * Checks, in two cases, what the application's start leaves in place under Robolectric. The
 * fresh-install case reads the state that onCreate built before the test body ran. That state is a
 * notification channel, an empty ERP session, an empty accounts table, both sync-in-progress flags
 * cleared and an initialised image loader. The restart case stores a session in the preferences
 * through ErpPreference and runs onCreate a second time on the same application object. It then
 * expects the ERP service to hand out the stored session.
 */
package com.bririzo.merp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.bririzo.merp.orm.DatabaseTools;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.ErpSession;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.ValueHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Android creates VentorApplication, and every step of its onCreate leaves what it sets up.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void freshInstallRunsEveryStep() throws Exception {
        VentorApplication app = (VentorApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // Only checks that at least one notification channel is registered, not which one.
        assertFalse(app.getSystemService(NotificationManager.class).getNotificationChannels().isEmpty());
        // No login yet: the session exists and is empty, and the accounts table is there and empty.
        assertTrue(ValueHelper.isEmpty(ErpService.getInstance().getSession().getSessionId()));
        assertTrue(DatabaseTools.getHelper().getUserAccountDao().queryForAll().isEmpty());
        // The default of true makes this fail when the key is absent, so it passes only if start
        // stored false for the calendar flag; the contacts check works the same way.
        assertFalse(prefs.getBoolean("SYNC_CALENDAR_IN_PROGRESS", true));
        assertFalse(prefs.getBoolean("SYNC_CONTACTS_IN_PROGRESS", true));
        assertTrue(ImageLoader.getInstance().isInited());
    }

    @Test
    public void restartWithStoredSessionRestoresIt() {
        VentorApplication app = (VentorApplication) RuntimeEnvironment.getApplication();
        Map<String, Object> info = new HashMap<>();
        info.put("session_id", "stored-session");
        info.put("uid", 2.0);
        info.put("db", "merp");
        ErpPreference.persistSession(new ErpSession(info), app);

        // The next process start runs onCreate again over the stored preferences.
        app.onCreate();

        // The session is read from the ERP service singleton, so this passes only if the second
        // onCreate loaded the stored preferences into the session that the service now returns.
        ErpSession session = ErpService.getInstance().getSession();
        assertEquals("stored-session", session.getSessionId());
        assertEquals("merp", session.getDb());
    }
}
