package com.bririzo.merp.ui.home;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.orm.entity.MenuEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The full client's home with the server's menus.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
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

    public static List<String> gridNames(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((MenuEntity) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void homeShowsServerRootMenus() {
        TestSupport.logIn(mServer, "admin", "admin");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();

        GridView grid = home.findViewById(R.id.mainMenuGridView);
        waitFor("the menu grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

        assertEquals(List.of("Sales", "Contacts", "Purchase", "Inventory", "Quality", "Settings"), gridNames(grid));

        // The drawer shows the login first, then the user's name and avatar from the server.
        TextView name = home.findViewById(R.id.accountSettingsName);
        ImageView avatar = home.findViewById(R.id.profile_logo);
        waitFor("the user's name", () -> "Mitchell Admin".equals(name.getText().toString()));
        // The image loader hands out its replies in batches, 100 ms apart.
        waitFor("the avatar", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The server's 4-pixel image, not the 48-pixel launcher icon shown until it arrives.
            return avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 4;
        });
        assertEquals(mServer.getUrl(), ((TextView) home.findViewById(R.id.accountSettingsMail)).getText().toString());

        // The modules read at start include the online instances: their item shows.
        // The action bar builds its menu on the next animation frame.
        waitFor("the options menu", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return home.getToolBar().getMenu().size() > 0;
        });
        Menu menu = home.getToolBar().getMenu();
        assertTrue(menu.findItem(R.id.action_preferences).isVisible());
        assertTrue(menu.findItem(R.id.action_odoo_home).isVisible());
    }
}
