/*
 * Tests reach the list through the home menu grid, and they seed or change partners directly on
 * the stub server with call, which posts a JSON-RPC call_kw carrying the app's session id.
 * openRootMenu finds the grid entry by name, clicks it, and builds the ClientActionActivity from
 * the started intent. waitForList waits until the list has rows or the empty label shows, and rows
 * reads display names from the TreeAdapter that the endless adapter wraps. The paging test checks
 * ten rows, then fifteen after a scroll, then a refresh that picks up a newly created partner. The
 * empty test takes three partners off the filter.
 */
package com.bririzo.merp.ui.action.fragments.impl;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.ClientActionActivity;
import com.bririzo.merp.ui.action.adapters.TreeAdapter;
import com.bririzo.merp.ui.home.HomeActivity;
import com.bririzo.merp.ui.home.HomeActivityTest;
import com.commonsware.cwac.adapter.BaseEndlessAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * A menu action lists its model's records, ten at a time, with pull to refresh and an empty
 * state.
 */
@RunWith(RobolectricTestRunner.class)
public class TreeViewDatasetFragmentTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    /** Opens the home screen and taps the root menu; returns the action screen it opens. */
    public static ClientActionActivity openRootMenu(String menu) {
        // Home is built directly from an empty intent rather than from the intent that login
        // started.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        GridView grid = home.findViewById(R.id.mainMenuGridView);
        // The grid's adapter fills asynchronously; requiring at least one entry means indexOf
        // below searches real names.
        waitFor("the menu grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // The position comes from the order of gridNames, so the name passed in must be one the
        // grid shows.
        int position = HomeActivityTest.gridNames(grid).indexOf(menu);
        grid.performItemClick(null, position, position);
        // The start is polled with peek, which does not consume the intent, so the next line can
        // still take it.
        waitFor("the action", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Fails early if the menu opened anything other than the action screen.
        assertEquals(ClientActionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ClientActionActivity.class, intent).setup().get();
    }

    public static ListView waitForList(ClientActionActivity activity) {
        // The list counts as ready when the view exists, has an adapter, and either shows a row or
        // has the empty label visible; both outcomes end the wait, so the empty-state test uses
        // the same helper.
        waitFor("the list", () -> activity.findViewById(R.id.list) != null
                && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null
                && (rows(activity.findViewById(R.id.list)).size() > 0
                || activity.findViewById(R.id.no_items_label).getVisibility() == View.VISIBLE));
        return activity.findViewById(R.id.list);
    }

    public static List<String> rows(ListView list) {
        // The list's adapter is a BaseEndlessAdapter, and reading the TreeAdapter it wraps gives
        // only record rows.
        TreeAdapter adapter = (TreeAdapter) ((BaseEndlessAdapter) list.getAdapter()).getWrapped();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each name is the record's display_name value.
            names.add(adapter.getItem(i).getStringValue("display_name"));
        }
        return names;
    }

    @Test
    public void menuActionListsRecordsAndPagesOn() throws Exception {
        // The launcher opened the warehouse home (this build's home); the full client's home is opened here.
        shadowOf(TestSupport.logIn(mServer, "admin", "admin")).getNextStartedActivity();
        // Twelve more customers are created so that the total is more than one page of ten.
        for (int i = 1; i <= 12; i++) {
            call(mServer, "res.partner", "create", "[{\"name\": \"Customer " + i + "\", \"customer_rank\": 1}]");
        }
        ClientActionActivity activity = openRootMenu("Contacts");
        ListView list = waitForList(activity);

        // The action's default filter (Customers) holds 3 + 12 partners: ten come first.
        assertEquals(10, rows(list).size());
        assertTrue(rows(list).toString(), rows(list).contains("Azure Interior"));

        // A large positive distance reaches the bottom, where the endless adapter loads the next
        // page.
        scroll(list, 10000);
        // 3 + 12 = 15 records, so the second page brings five more and leaves nothing further to
        // load.
        waitFor("the next page", () -> rows(list).size() == 15);
        // The endless adapter's count must equal the wrapped count of 15, so no extra loading row
        // remains after the last page.
        assertEquals(15, ((BaseEndlessAdapter) list.getAdapter()).getCount());

        // Pull to refresh reads the records again.
        call(mServer, "res.partner", "create", "[{\"name\": \"Customer 13\", \"customer_rank\": 1}]");
        // Back at the top, because SwipeRefreshLayout only starts a pull when its child cannot
        // scroll further up.
        scroll(list, -10000);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh);
        pullDown(refresh);
        // The drag alone sets the refreshing state; the records are not read until the listener
        // runs.
        assertTrue(refresh.isRefreshing());
        // The spinner's animation, which Robolectric does not draw, ends by calling the listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The list is looked up again, and the new partner appearing in it shows that the records
        // were read again.
        waitFor("the refreshed list", () -> rows(activity.findViewById(R.id.list)).contains("Customer 13"));
        // Once the reload is done, the spinner must be switched off.
        assertTrue(!refresh.isRefreshing());
    }

    @Test
    public void emptyResultShowsEmptyState() throws Exception {
        // The launcher opened the warehouse home (this build's home); the full client's home is opened here.
        shadowOf(TestSupport.logIn(mServer, "admin", "admin")).getNextStartedActivity();
        // No customer is left for the action's default filter (Customers).
        call(mServer, "res.partner", "write", "[[10, 11, 12], {\"customer_rank\": 0}]");
        ClientActionActivity activity = openRootMenu("Contacts");
        ListView list = waitForList(activity);

        // With no rows, the list is hidden, the empty label is shown and the help layout stays
        // hidden.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_items_label).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.id_help_layout).getVisibility());
    }

    /** Scrolls the list by a finger's distance: down (positive) or up (negative). */
    private static void scroll(ListView list, int distance) {
        list.scrollListBy(distance);
        // Idling the main looper lets work posted by the scroll, such as a page load, run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pullDown(View view) {
        // All the events share one down time, and their event times grow with y, so they read as
        // one continuous drag.
        long time = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // The moves run from y 20 to 780 in steps of 40, which makes 20 moves, with x fixed at
        // 100.
        for (int y = 20; y <= 800; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // The finger is lifted at y 800, 900 ms after the down event.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 900, MotionEvent.ACTION_UP, 100, 800, 0));
    }

    /** Calls a model method on the server in the app's session, as another client of the user would. */
    static void call(ErpServer server, String model, String method, String args) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl()
                + "/web/dataset/call_kw/" + model + "/" + method).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The session header is sent only when the app has a session id, so a call made before
        // login goes without one.
        if (ErpService.getInstance().getSession().getSessionId() != null) {
            connection.setRequestProperty("X-Openerp-Session-Id", ErpService.getInstance().getSession().getSessionId());
        }
        String body = "{\"jsonrpc\":\"2.0\",\"method\":\"call\",\"params\":{\"model\":\"" + model
                + "\",\"method\":\"" + method + "\",\"args\":" + args + ",\"kwargs\":{}}}";
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // In JSON-RPC a 200 status alone does not mean success, so the body is also checked for an
        // error member.
        assertEquals(200, connection.getResponseCode());
        String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(reply, !reply.contains("\"error\""));
    }
}
