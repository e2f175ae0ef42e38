/*
 * Checks the discuss wall of a server started as version 8.0, reached by logging in as admin and
 * opening the Messaging root menu. list() waits until the wall's ListView has loaded messages and
 * created rows. openThread clicks the first row and looks for a resumed MailDetailsFragment among
 * the child fragments of each top-level fragment. starAndReply stars a message and posts a reply
 * through PostMessageActivity, then checks the records the server received and what the wall and
 * the thread show afterwards.
 */
package com.bririzo.merp.ui.mail.fragments;

import static com.bririzo.merp.TestSupport.waitFor;
import static com.bririzo.merp.ui.action.FormTestSupport.nextStarted;
import static com.bririzo.merp.ui.action.FormTestSupport.record;
import static com.bririzo.merp.ui.action.FormTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.action.PostMessageActivity;
import com.bririzo.merp.ui.action.fragments.impl.TreeViewDatasetFragmentTest;
import com.bririzo.merp.ui.login.SwitchUserActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/**
 * The discuss wall (the mail.wall client action of an 8.0 server, opened from the full client's
 * home by its Messaging menu): messages listed, a thread opened, a message starred and a reply
 * posted, then shown in its thread.
 */
@RunWith(RobolectricTestRunner.class)
public class MailThreadFragmentTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    private Activity mWall;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("8.0");
        mLicenceServer = TestSupport.startLicenceServer();
        SwitchUserActivity launcher = TestSupport.logIn(mServer, "admin", "admin");
        // Consumes the home intent that the login started, so it is not left queued on the
        // launcher.
        shadowOf(launcher).getNextStartedActivity();
        mWall = TreeViewDatasetFragmentTest.openRootMenu("Messaging");
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    private ListView list() {
        // A one-slot array lets the lambda, which can capture only effectively final locals, hand
        // back the view it found.
        ListView[] found = new ListView[1];
        // The view is looked up again on every poll, and the check demands created rows as well as
        // adapter items because the tests click row views.
        waitFor("the messages", () -> (found[0] = mWall.findViewById(R.id.list)) != null
                && found[0].getAdapter() != null && found[0].getAdapter().getCount() > 0
                && found[0].getChildCount() > 0);
        return found[0];
    }

    @Test
    public void wallListsMessagesAndOpensThread() {
        ListView list = list();
        assertTrue(texts(list).contains("Quotation sent by phone, waiting for approval."));
        assertTrue(texts(list).contains("Marc Demo"));

        openThread(list);
    }

    /** Opens the first message's thread; returns its screen once shown. */
    private MailDetailsFragment openThread(ListView list) {
        // Passes the first row's view and its adapter id, as a tap on that row does.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        MailDetailsFragment[] found = new MailDetailsFragment[1];
        waitFor("the thread", () -> {
            // Only the child managers of the activity's top-level fragments are searched, so a
            // details fragment nested at any other depth is not found.
            for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) mWall)
                    .getSupportFragmentManager().getFragments()) {
                for (androidx.fragment.app.Fragment child : f.getChildFragmentManager().getFragments()) {
                    // Requiring isResumed skips a details fragment that is not yet fully shown or
                    // is being removed.
                    if (child instanceof MailDetailsFragment && child.isResumed()) {
                        found[0] = (MailDetailsFragment) child;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void starAndReply() {
        ListView list = list();
        View row = list.getChildAt(0);
        // The star is confirmed on the server's records rather than on the row: the wait passes
        // once any message other than id 4 has a non-empty starred_partner_ids list.
        row.findViewById(R.id.message_favorite).performClick();
        waitFor("the star", () -> {
            for (Map<String, Object> message : mServer.records("mail.message")) {
                Object starred = message.get("starred_partner_ids");
                if (starred instanceof List && ((List<?>) starred).size() > 0 && ((Number) message.get("id")).longValue() != 4) {
                    return true;
                }
            }
            return false;
        });

        // The reply is later found by position: the record count grows by one, and the new record
        // sits at the index equal to the old count.
        int before = mServer.records("mail.message").size();
        row.findViewById(R.id.message_reply).performClick();
        // Robolectric records the started intent without launching it, so the test builds
        // PostMessageActivity from that intent itself.
        Intent intent = nextStarted(mWall);
        PostMessageActivity post = Robolectric.buildActivity(PostMessageActivity.class, intent).setup().get();
        ((EditText) post.findViewById(R.id.post_message_body)).setText("Thanks, noted.");
        shadowOf(post).clickMenuItem(R.id.action_post_message_send);
        waitFor("the reply", () -> mServer.records("mail.message").size() == before + 1);
        Map<String, Object> reply = mServer.records("mail.message").get(before);
        assertTrue(String.valueOf(reply.get("body")).contains("Thanks, noted."));
        // A null or false parent_id would make the post a top-level message; the reply must point
        // at a parent.
        assertTrue(reply.get("parent_id") != null && !Boolean.FALSE.equals(reply.get("parent_id")));

        // The wall reloads with the reply counted; the thread lists the reply under the message.
        waitFor("the reply count", () -> texts(list()).contains(mWall.getString(R.string.message_one_reply)));
        // list() is called again because the wall has reloaded, and a view found earlier may no
        // longer be the one shown.
        MailDetailsFragment thread = openThread(list());
        // The thread fragment is captured once, and the wait polls its view until the reply text
        // appears.
        waitFor("the reply in the thread", () -> texts(thread.getView()).contains("Thanks, noted."));
    }
}
