/*
 * Logs in, opens HomeActivity, clicks a root menu in its grid and builds PageMenuActivity from the
 * intent the home started. One test checks the tab row built from the roots, finds the shown page
 * whose first row header is "Operations" and clicks its first leaf, expecting a stock.picking
 * action. The other opens the dropdown of root menus from the home button and clicks Contacts,
 * expecting a res.partner action. findPageList polls and findList searches the view tree under the
 * pager for the page list.
 */
package com.bririzo.merp.ui.home;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.orm.entity.MenuEntity;
import com.bririzo.merp.ui.action.ClientActionActivity;
import com.bririzo.merp.remote.dto.response.model.ErpAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * A root menu with children opens the tabbed pager of submenus; a leaf there runs its action.
 */
@RunWith(RobolectricTestRunner.class)
public class PageMenuActivityTest {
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

    @Test
    public void rootWithChildrenOpensPagerAndLeafRunsAction() {
        // The launcher opened the warehouse home (this build's home); the full client's home is opened here.
        shadowOf(TestSupport.logIn(mServer, "admin", "admin")).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        GridView grid = home.findViewById(R.id.mainMenuGridView);
        waitFor("the menu grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

        int inventory = HomeActivityTest.gridNames(grid).indexOf("Inventory");
        // Passes no view; position and id are both the index of "Inventory" among the grid's
        // names, so the click depends only on the adapter's order.
        grid.performItemClick(null, inventory, inventory);
        // Read at once with no polling, so the pager intent must be started during the click
        // itself.
        Intent pager = shadowOf(home).getNextStartedActivity();
        assertEquals(PageMenuActivity.class.getName(), pager.getComponent().getClassName());

        // Robolectric does not launch started activities, so the pager is built here from the
        // intent the home started.
        PageMenuActivity activity = Robolectric.buildActivity(PageMenuActivity.class, pager).setup().get();
        RadioGroup tabs = activity.findViewById(R.id.horizontalHolder);
        // Tabs are added after setup, so the test polls until at least one exists.
        waitFor("the tabs", () -> tabs.getChildCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            names.add(((RadioButton) tabs.getChildAt(i)).getText().toString());
        }
        // Contacts has no submenus: it goes under "More".
        assertEquals(List.of("Sales", "Purchase", "Inventory", "Quality", "Settings", "More"), names);
        // The checked tab's id is expected to be 2, the position of Inventory in the tab names
        // above.
        assertEquals(2, tabs.getCheckedRadioButtonId());

        ListView page = findPageList(activity, "Operations");
        // The first row of the Operations page holds its leaf submenus as children of
        // subMenuListHolder.
        LinearLayout submenus = page.getChildAt(0).findViewById(R.id.subMenuListHolder);
        List<String> leaves = new ArrayList<>();
        for (int i = 0; i < submenus.getChildCount(); i++) {
            leaves.add(((TextView) submenus.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("Transfers", "Batch Transfers", "Physical Inventory"), leaves);

        // Clicks Transfers, the first leaf.
        submenus.getChildAt(0).performClick();
        // The leaf's action starts later, so peek polls without taking the intent off the queue
        // and getNextStartedActivity then takes it.
        waitFor("the action", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent action = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClientActionActivity.class.getName(), action.getComponent().getClassName());
        // The extra key is the literal string; the action must name stock.picking as its model.
        assertEquals("stock.picking", ((ErpAction) action.getSerializableExtra("ClientActionActivity.EXTRA_ACTION")).getResourceModel());
    }

    @Test
    public void homeButtonOpensDropdownOfRootMenus() {
        shadowOf(TestSupport.logIn(mServer, "admin", "admin")).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup().get();
        GridView grid = home.findViewById(R.id.mainMenuGridView);
        waitFor("the menu grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // Any root with submenus will do; position 0 is Sales.
        grid.performItemClick(null, 0, 0);
        PageMenuActivity activity = Robolectric.buildActivity(PageMenuActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        // android.R.id.home is the action bar's home item; clicking it should make
        // root_menu_holder and its dropdown list visible.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.root_menu_holder).getVisibility());
        ListView roots = activity.findViewById(R.id.dropdownRootMenuListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < roots.getAdapter().getCount(); i++) {
            names.add(((MenuEntity) roots.getAdapter().getItem(i)).getName());
        }
        // The dropdown lists every root in the home grid's order, including Contacts, which the
        // tab row moves under "More".
        assertEquals(List.of("Sales", "Contacts", "Purchase", "Inventory", "Quality", "Settings"), names);

        int contacts = names.indexOf("Contacts");
        // Contacts has no submenus, so choosing it runs its action directly instead of switching
        // pages.
        roots.performItemClick(null, contacts, contacts);
        waitFor("the action", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent action = shadowOf(activity).getNextStartedActivity();
        assertEquals("res.partner", ((ErpAction) action.getSerializableExtra("ClientActionActivity.EXTRA_ACTION")).getResourceModel());
    }

    /** The list of the shown page whose first row is the given submenu. */
    private static ListView findPageList(PageMenuActivity activity, String firstRow) {
        // A one-element array lets the lambda hand back the list it found, since captured locals
        // must be effectively final.
        ListView[] found = new ListView[1];
        waitFor("the page of " + firstRow, () -> {
            // Searched again on each poll, because the pager's pages are laid out only after
            // setup.
            found[0] = findList(activity.findViewById(R.id.rootMenuViewPager), firstRow);
            return found[0] != null;
        });
        return found[0];
    }

    private static ListView findList(View view, String firstRow) {
        // A ListView with rows is judged only by its first row and is never searched further, even
        // on a mismatch.
        if (view instanceof ListView && ((ListView) view).getChildCount() > 0) {
            TextView header = ((ListView) view).getChildAt(0).findViewById(R.id.headerTextView);
            // isShown needs the header and all its ancestors visible, so a hidden page with the
            // same header does not match.
            return header != null && header.isShown() && firstRow.equals(header.getText().toString()) ? (ListView) view : null;
        }
        // Depth-first over the children; the first match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i), firstRow);
                if (list != null) {
                    return list;
                }
            }
        }
        // Null for a leaf view or a subtree with no matching list, which keeps waitFor polling.
        return null;
    }
}
