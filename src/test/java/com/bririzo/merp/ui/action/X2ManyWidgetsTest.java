/*
 * The ERP server is started per test by openForm, because each test needs a different server
 * version; only the licence server comes up in setUp. The first test opens the editor from a 16.0
 * form, deletes one tag row, picks another tag from the model picker, saves, and then reads
 * category_id on the server. The second test opens a 7.0 form and clicks a status bar label, which
 * must write the new state with no edit step.
 */
package com.bririzo.merp.ui.action;

import static com.bririzo.merp.TestSupport.waitFor;
import static com.bririzo.merp.ui.action.FormTestSupport.input;
import static com.bririzo.merp.ui.action.FormTestSupport.nextStarted;
import static com.bririzo.merp.ui.action.FormTestSupport.openMenuRecord;
import static com.bririzo.merp.ui.action.FormTestSupport.record;
import static com.bririzo.merp.ui.action.FormTestSupport.texts;
import static com.bririzo.merp.ui.action.FormTestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.login.SwitchUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/** A form's many2many tags edited and saved; a state picked on a read-only form's status bar. */
@RunWith(RobolectricTestRunner.class)
public class X2ManyWidgetsTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;

    @Before
    public void setUp() throws Exception {
        // mServer stays unset until openForm runs, and tearDown stops it, so every test must call
        // openForm.
        mLicenceServer = TestSupport.startLicenceServer();
    }

    /** Logs in on a server of version and opens a menu's record form. */
    private Activity openForm(String version, long menuId, long recordId, String shown) throws Exception {
        // Storing the started server in mServer is what lets tearDown stop it.
        mServer = TestSupport.startErpServer(version);
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        shadowOf(launcher).getNextStartedActivity();
        return openMenuRecord(launcher, menuId, recordId, shown);
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    @Test
    public void tagAddedAndRemovedIsSaved() throws Exception {
        Activity form = openForm("16.0", 23, 11, "Deco Addict");
        waitFor("the tags", () -> texts(form.getWindow().getDecorView()).contains("Office Supplies"));
        assertTrue(shadowOf(form).clickMenuItem(R.id.id_action_edit));
        EditModelActivity editor = Robolectric.buildActivity(EditModelActivity.class, nextStarted(form)).setup().get();
        // The editor builds its fields asynchronously, and finding an input shows that the form
        // has been laid out.
        waitFor("the editor", () -> input(editor.getWindow().getDecorView(), "") != null);
        // The parent of the Tags label is taken as the widget's container, which holds the rows,
        // the pick button and the delete icons.
        View tags = (View) withText(editor.getWindow().getDecorView(), "Tags").getParent();
        ViewGroup rows = tags.findViewById(R.id.to_many_content);
        waitFor("the tag rows", () -> withText(rows, "Office Supplies") != null);
        // Every row is scanned because the tag's position is not fixed; only a row showing that
        // tag has its delete icon clicked.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (withText(rows.getChildAt(i), "Office Supplies") != null) {
                rows.getChildAt(i).findViewById(R.id.edit2manyDeleteIcon).performClick();
            }
        }
        tags.findViewById(R.id.edit_pick_model).performClick();
        // Idling the main looper lets the picker dialog be created before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView found = ShadowDialog.getLatestDialog().findViewById(R.id.model_picker_list);
        // The picker fills asynchronously; once it holds three entries, position 2 is the one the
        // next wait expects to appear as VIP.
        waitFor("the tags to pick", () -> found.getCount() == 3);
        found.performItemClick(null, 2, 2);
        waitFor("the picked tag", () -> withText(rows, "VIP") != null && withText(rows, "Office Supplies") == null);
        // Runs any main-thread work posted with a delay of up to 500 ms before Done is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        shadowOf(editor).clickMenuItem(R.id.id_action_done);
        // The editor finishing is taken as the sign that the save has completed.
        waitFor("the save", editor::isFinishing);
        // With one tag removed and one added, the record must hold ids 1 and 3 in that order,
        // since List equality depends on order.
        assertEquals(List.of(1L, 3L), record(mServer, "res.partner", 11).get("category_id"));
    }

    @Test
    public void statusBarStateIsWrittenAtOnce() throws Exception {
        // Servers before 8 describe their fields as selectable, which the status bar needs to be clickable.
        Activity form = openForm("7.0", 25, 1, "QC00001");
        // A single click on the state's label, with no edit mode, must reach the server; the wait
        // polls the record until quality_state is pass.
        withText(form.getWindow().getDecorView(), "Passed").performClick();
        waitFor("the new state", () -> "pass".equals(record(mServer, "quality.check", 1).get("quality_state")));
    }
}
