/*
 * Tests the list screen's quick search action view and its filter dialog. setUp logs in as admin,
 * drops the intent the login started and opens the Contacts root menu. The list is already
 * narrowed by the action's default filter, so each test starts from the same three rows. Reloads
 * after a search or a filter finish later, so results are read by polling until the list reaches
 * the expected row count.
 */
package com.bririzo.merp.ui.util.components;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.ClientActionActivity;
import com.bririzo.merp.ui.action.FormTestSupport;
import com.bririzo.merp.ui.action.fragments.impl.TreeViewDatasetFragmentTest;
import com.bririzo.merp.ui.util.search.SearchViewBuilder;
import com.bririzo.merp.util.LoadHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.util.List;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The list's quick search and its filter dialog, over the action's default filter.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomSearchViewTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    /**
     * The Contacts list screen that setUp opens for each test.
     */
    private ClientActionActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        shadowOf(TestSupport.logIn(mServer, "admin", "admin")).getNextStartedActivity();
        mActivity = TreeViewDatasetFragmentTest.openRootMenu("Contacts");
        ListView list = TreeViewDatasetFragmentTest.waitForList(mActivity);
        // The action's context asks for the "Customers" filter by default.
        assertEquals(List.of("Azure Interior", "Deco Addict", "Gemini Furniture"), TreeViewDatasetFragmentTest.rows(list));
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    /** Opens the screen's filter dialog and returns its list of filters. */
    private static ListView openFilterDialog(ClientActionActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.id_action_filters);
        waitFor("the filter dialog", () -> activity.getSupportFragmentManager()
                .findFragmentByTag("ViewFilterDialogFragment.FRAGMENT_TAG") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ViewFilterDialogFragment.FRAGMENT_TAG");
        return dialog.getDialog().findViewById(R.id.fd_list);
    }

    /**
     * Waits until the list has exactly `count` rows, then reads them again. `count` must be the
     * final size expected; for example, rowsAfterReload(1) returns as soon as a single row is
     * showing.
     */
    private List<String> rowsAfterReload(int count) {
        waitFor("the reloaded list", () -> TreeViewDatasetFragmentTest.rows(mActivity.findViewById(R.id.list)).size() == count);
        return TreeViewDatasetFragmentTest.rows(mActivity.findViewById(R.id.list));
    }

    @Test
    public void searchNarrowsTheList() {
        MenuItem item = shadowOf(mActivity).getOptionsMenu().findItem(R.id.id_quick_search);
        // Expanding the item creates the CustomSearchView, which is needed before its input can be
        // found.
        item.expandActionView();
        CustomSearchView searchView = (CustomSearchView) item.getActionView();
        AutoCompleteTextView input = searchView.findViewById(R.id.search_input);
        input.setText("deco");
        // More than one suggestion means the header row and at least one record have arrived.
        waitFor("the suggestions", () -> input.getAdapter().getCount() > 1);

        // The first suggestion searches the name field for the text; the next one is the record.
        CustomSearchView.SearchGroup first = (CustomSearchView.SearchGroup) input.getAdapter().getItem(0);
        assertEquals(true, first.isHeader());
        // Submitting from the keyboard runs the header's text search rather than picking the
        // record row, so the list narrows to names containing "deco".
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);

        assertEquals(List.of("Deco Addict"), rowsAfterReload(1));
    }

    @Test
    public void filterFromDialogApplies() {
        ListView filters = openFilterDialog(mActivity);
        // Will hold the position of the "Vendors" row, found by the loop below.
        int vendors = -1;
        for (int i = 0; i < filters.getAdapter().getCount(); i++) {
            SearchViewBuilder.Filter filter = (SearchViewBuilder.Filter) filters.getAdapter().getItem(i);
            if ("Vendors".equals(filter.title)) {
                vendors = i;
            }
            // The default filter is ticked.
            assertEquals(filter.title, "Customers".equals(filter.title), filter.isChecked());
        }
        // Clicks the Vendors row by position; no row view is needed, and the id passed is the same
        // as the position.
        filters.performItemClick(null, vendors, vendors);

        // Customers or vendors: the filters of one block widen each other.
        assertEquals(List.of("Azure Interior", "Deco Addict", "Gemini Furniture", "Wood Corner"), rowsAfterReload(4));
    }

    @Test
    public void todayFilterKeepsTransfersFromToday() {
        // One transfer is scheduled for tomorrow; the others lie in the past.
        FormTestSupport.record(mServer, "stock.picking", 4).put("scheduled_date", LocalDate.now().plusDays(1) + " 10:00:00");
        // The record is changed before the menu action runs, so the transfers list first loads
        // with that transfer already scheduled for tomorrow. Robolectric does not start activities
        // on its own, so the list screen is built by hand from the intent the action queued.
        LoadHelper.callMenuAction(mActivity, ErpId.erpIdWithData(12L), null, null);
        ClientActionActivity transfers = Robolectric.buildActivity(ClientActionActivity.class,
                FormTestSupport.nextStarted(mActivity)).setup().get();
        // Before any filter, the transfers list shows eight rows.
        assertEquals(8, TreeViewDatasetFragmentTest.rows(TreeViewDatasetFragmentTest.waitForList(transfers)).size());

        ListView filters = openFilterDialog(transfers);
        // Clicks every row titled "Today", so a single matching row is ticked once.
        for (int i = 0; i < filters.getAdapter().getCount(); i++) {
            if ("Today".equals(((SearchViewBuilder.Filter) filters.getAdapter().getItem(i)).title)) {
                filters.performItemClick(null, i, i);
            }
        }

        // The Today filter leaves exactly one row.
        waitFor("the reloaded list", () -> TreeViewDatasetFragmentTest.rows(transfers.findViewById(R.id.list)).size() == 1);
        ListView list = transfers.findViewById(R.id.list);
        // The rows are ErpRecord objects, so the remaining row is checked by its "name" value.
        assertEquals("WH/INT/00001", ((ErpRecord) list.getAdapter().getItem(0)).getStringValue("name"));
    }
}
