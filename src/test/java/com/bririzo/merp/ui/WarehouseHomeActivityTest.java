/*
 * Checks the warehouse home screen after a real login against a local ERP server and licence
 * server, both restarted for every test. openHome logs in through the launcher and builds the home
 * activity from the intent it started. waitForGrid then polls until the tile grid is shown and
 * filled, and tileKeys reads the movable tiles' keys in adapter order. The tests cover which tiles
 * each user's groups show, that each tile opens a screen that stays open, and the warnings for
 * missing groups and an older server version. They also cover tile order kept across a restart and
 * recovery after a lost connection, using the Relay socket forwarder.
 */
package com.bririzo.merp.ui;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.ui.util.components.LoadingView;
import com.bririzo.merp.ui.warehouse.adapters.DragAndDropTouchHelperCallback;
import com.bririzo.merp.ui.warehouse.adapters.MainMenuAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.Closeable;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The warehouse home grid after a login.
 */
@RunWith(RobolectricTestRunner.class)
public class WarehouseHomeActivityTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    /**
     * No login here: each test picks its user through openHome, and some edit that user's groups
     * first.
     */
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

    /**
     * Logs in with the password equal to the login, then builds the home activity from the intent
     * the launcher started, taken through create, start and resume by setup.
     */
    public static WarehouseHomeActivity openHome(ErpServer server, String login) {
        SwitchUserActivity launcher = TestSupport.logIn(server, login, login);
        Intent home = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(WarehouseHomeActivity.class, home).setup().get();
    }

    /**
     * Polls until the grid is visible, has an adapter and holds at least one item, rather than
     * checking once.
     */
    public static RecyclerView waitForGrid(WarehouseHomeActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.list);
        waitFor("the home grid", () -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null
                && grid.getAdapter().getItemCount() > 0);
        return grid;
    }

    /**
     * Only movable tiles count, so fixed items are left out and the result keeps adapter order.
     */
    static List<String> tileKeys(RecyclerView grid) {
        MainMenuAdapter adapter = (MainMenuAdapter) grid.getAdapter();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).isMovable()) {
                keys.add(adapter.getItem(i).getKey());
            }
        }
        return keys;
    }

    @Test
    public void gridShowsTilesOfAdminGroups() {
        List<String> admin = tileKeys(waitForGrid(openHome(mServer, "admin")));

        // containsAll allows extra tiles; only these seven must be present for admin.
        assertTrue(admin.toString(), admin.containsAll(List.of("warehouse_operations", "info", "picking_wave",
                "sales_order", "purchase_order", "instant_inventory", "inventory_adjustment")));
    }

    @Test
    public void userWithFewerGroupsSeesFewerTiles() {
        // The demo user is left with the single group id 10 before logging in.
        setGroups("demo", 10L);
        List<String> demo = tileKeys(waitForGrid(openHome(mServer, "demo")));

        assertTrue(demo.toString(), demo.contains("warehouse_operations") && demo.contains("info"));
        assertTrue(demo.toString(), !demo.contains("sales_order") && !demo.contains("purchase_order"));
    }

    /**
     * Sets groups_id to exactly the given ids on each res.users record whose login matches; an
     * unknown login changes nothing.
     */
    private void setGroups(String login, Long... groups) {
        for (Map<String, Object> user : mServer.records("res.users")) {
            if (login.equals(user.get("login"))) {
                user.put("groups_id", new ArrayList<>(List.of(groups)));
            }
        }
    }

    @Test
    public void eachTileOpensItsScreen() throws Exception {
        WarehouseHomeActivity activity = openHome(mServer, "admin");
        waitForGrid(activity);
        List<String> failures = new ArrayList<>();
        // Each HomeMenuItem field of the activity is a tile. Every one except mLogOut, whose flow
        // WarehouseHomeLogoutTest covers, is clicked in turn, and failures are collected so one
        // run reports all broken tiles.
        for (Field field : WarehouseHomeActivity.class.getDeclaredFields()) {
            if (field.getType() != WarehouseHomeActivity.HomeMenuItem.class || field.getName().equals("mLogOut")) {
                continue;
            }
            field.setAccessible(true);
            WarehouseHomeActivity.HomeMenuItem tile = (WarehouseHomeActivity.HomeMenuItem) field.get(activity);
            String name = field.getName();
            try {
                tile.getListener().run();
                // getNextStartedActivity removes the intent it returns; null or no component means
                // the tile started no screen.
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started == null || started.getComponent() == null) {
                    failures.add(name + ": started " + started);
                    continue;
                }
                Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, started).setup();
                // For 1.5 seconds the main looper is drained every 20 ms, giving the screen's
                // posted and background work time to run before isFinishing is read.
                long end = System.currentTimeMillis() + 1500;
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                if (controller.get().isFinishing()) {
                    failures.add(name + ": " + screen.getSimpleName() + " closed at once");
                }
                // The screen is torn down before the next tile so screens do not pile up.
                controller.pause().stop().destroy();
                // Draining the queue drops intents the screen started, so the next tile's
                // getNextStartedActivity sees only its own.
                while (shadowOf(activity).getNextStartedActivity() != null) {
                    // what the screen itself started is not this tile's concern
                }
            } catch (Throwable t) {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                // Keeps the first 12 lines of the trace; the reduce starts from an empty string
                // and puts a newline before each line.
                failures.add(name + ": " + trace.toString().lines().limit(12).reduce("", (a, b) -> a + "\n" + b));
            }
        }
        // Joined with newlines, the message names every failing tile at once.
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    @Test
    public void userWithoutStockGroupsSeesPermissionWarning() {
        // With only group id 1, the demo user must get the no-permissions warning text.
        setGroups("demo", 1L);
        WarehouseHomeActivity activity = openHome(mServer, "demo");
        TextView warning = activity.findViewById(R.id.warning_label);
        waitFor("the warning", () -> warning.getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.waring_warehouse_no_permissions), warning.getText().toString());
    }

    @Test
    public void olderServerShowsVersionWarning() throws Exception {
        // The server is restarted to report version 7.0; the assertions run right after setup with
        // no waiting.
        mServer.stop();
        mServer = TestSupport.startErpServer("7.0");
        WarehouseHomeActivity activity = openHome(mServer, "admin");
        TextView warning = activity.findViewById(R.id.warning_label);

        assertEquals(View.VISIBLE, warning.getVisibility());
        // The warning text must contain the version digit 7, and the grid stays hidden.
        assertTrue(warning.getText().toString(), warning.getText().toString().contains("7"));
        assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
    }

    @Test
    public void reorderedTilesKeepTheirPlaceAfterRestart() {
        WarehouseHomeActivity activity = openHome(mServer, "admin");
        RecyclerView grid = waitForGrid(activity);
        List<String> before = tileKeys(grid);
        MainMenuAdapter adapter = (MainMenuAdapter) grid.getAdapter();
        // first becomes the adapter position of the first movable tile, or stays -1 if there is
        // none.
        int first = -1;
        for (int i = 0; i < adapter.getItemCount() && first < 0; i++) {
            if (adapter.getItem(i).isMovable()) {
                first = i;
            }
        }
        // The drag callback is driven directly: onMove moves the tile from first to first + 2, and
        // clearView ends the drag as ItemTouchHelper would after a drop.
        DragAndDropTouchHelperCallback drag = new DragAndDropTouchHelperCallback(adapter);
        RecyclerView.ViewHolder from = grid.findViewHolderForAdapterPosition(first);
        RecyclerView.ViewHolder to = grid.findViewHolderForAdapterPosition(first + 2);
        assertTrue(drag.onMove(grid, from, to));
        drag.clearView(grid, from);
        // The first activity is finished and a new one built from a plain intent, so the order
        // must come from stored state, not from the old adapter.
        activity.finish();

        Intent again = new Intent(activity, WarehouseHomeActivity.class);
        List<String> after = tileKeys(waitForGrid(Robolectric.buildActivity(WarehouseHomeActivity.class, again).setup().get()));

        // The expected order moves the first movable key to index 2, so [a, b, c, d] becomes [b,
        // c, a, d]. This matches the drag only while positions first to first + 2 are all movable
        // tiles.
        List<String> expected = new ArrayList<>(before);
        expected.add(2, expected.remove(0));
        assertEquals(expected, after);
    }

    @Test
    public void connectionErrorOffersRetry() throws Exception {
        // A relay on a free port (0) forwards to the server, and the launcher is pointed at the
        // relay so the home screen's server address can later be cut and restored.
        Relay relay = new Relay(mServer.getPort(), 0);
        int port = relay.mSocket.getLocalPort();
        SwitchUserActivity launcher = Robolectric.buildActivity(SwitchUserActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ((EditText) launcher.findViewById(R.id.server_url)).setText("http://127.0.0.1:" + port);
        launcher.findViewById(R.id.btn_load_databases).performClick();
        Spinner databases = launcher.findViewById(R.id.database);
        waitFor("the database list", () -> databases.getCount() > 0);
        ((EditText) launcher.findViewById(R.id.login)).setText("admin");
        ((EditText) launcher.findViewById(R.id.password)).setText("admin");
        launcher.findViewById(R.id.btn_login).performClick();
        waitFor("the login", launcher::isFinishing);
        Intent home = shadowOf(launcher).getNextStartedActivity();

        // Closing the relay also cuts open connections, so the home screen's requests fail and the
        // loading view must show its retry button with the grid hidden.
        relay.close();
        WarehouseHomeActivity activity = Robolectric.buildActivity(WarehouseHomeActivity.class, home).setup().get();
        Button retry = findRetry(activity.findViewById(R.id.loading_view));
        waitFor("the connection error", () -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());

        // A new relay binds the same port, so the address saved at login reaches the server again
        // and retry loads the tiles; finally closes it even if the check fails.
        relay = new Relay(mServer.getPort(), port);
        try {
            retry.performClick();
            assertTrue(tileKeys(waitForGrid(activity)).contains("warehouse_operations"));
        } finally {
            relay.close();
        }
    }

    /** Passes connections on to the server until closed; closing also cuts the open ones. */
    private static final class Relay {
        /**
         * Package-private so the test can read the bound port.
         */
        final ServerSocket mSocket = new ServerSocket();
        /**
         * Copy-on-write because the accept thread adds sockets while close iterates on the test
         * thread.
         */
        private final List<Socket> mOpen = new CopyOnWriteArrayList<>();
        private final int mTarget;

        /**
         * Binds to the given port (0 picks a free one) with address reuse, so a later relay can
         * take the same port after this one closes. A background loop accepts each client, opens a
         * socket to the target, and starts two copy threads, one per direction. When either copy
         * ends, both sockets are closed. accept throws once mSocket closes, which ends the loop.
         */
        Relay(int target, int port) throws IOException {
            mTarget = target;
            mSocket.setReuseAddress(true);
            mSocket.bind(new InetSocketAddress("127.0.0.1", port));
            start(() -> {
                while (!mSocket.isClosed()) {
                    Socket in = mSocket.accept();
                    Socket out = new Socket("127.0.0.1", mTarget);
                    mOpen.add(in);
                    mOpen.add(out);
                    start(() -> in.getInputStream().transferTo(out.getOutputStream()), in, out);
                    start(() -> out.getInputStream().transferTo(in.getOutputStream()), in, out);
                }
                return 0;
            });
        }

        /**
         * Runs work on a daemon thread so it cannot keep the JVM alive; any exception ends the
         * work quietly, and the closeAfter sockets are closed afterwards in every case.
         */
        private static void start(Callable<?> work, Closeable... closeAfter) {
            Thread thread = new Thread(() -> {
                try {
                    work.call();
                } catch (Exception ignored) {
                    // the relay or a peer closed
                } finally {
                    for (Closeable c : closeAfter) {
                        closeQuietly(c);
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Closes the listener first so no new connection is accepted, then every socket it ever
         * opened, already closed ones included.
         */
        void close() {
            closeQuietly(mSocket);
            mOpen.forEach(Relay::closeQuietly);
        }

        private static void closeQuietly(Closeable c) {
            try {
                c.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /**
     * Returns the first direct Button child of the loading view, failing the test if there is
     * none.
     */
    private static Button findRetry(LoadingView loading) {
        for (int i = 0; i < loading.getChildCount(); i++) {
            if (loading.getChildAt(i) instanceof Button) {
                return (Button) loading.getChildAt(i);
            }
        }
        throw new AssertionError("no retry button");
    }
}
