/*
 * Static helpers that read and drive form screens in tests. texts, withText and input walk view
 * trees depth-first; texts and withText skip views that are not VISIBLE with all their children.
 * openMenuRecord, nextStarted and pickFromList wait through waitFor for asynchronous screens, and
 * type imitates a user's edit and moves the clock on. record looks a record up on the ERP stub by
 * id.
 */
package com.bririzo.merp.ui.action;

import static com.bririzo.merp.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.widgets.text.view.EditTextField;
import com.bririzo.merp.util.LoadHelper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Reading what a form screen shows. */
public final class FormTestSupport {
    private FormTestSupport() {
    }

    /** Texts of the shown text views under root. */
    public static List<String> texts(View root) {
        List<String> result = new ArrayList<>();
        collect(root, result);
        return result;
    }

    private static void collect(View view, List<String> out) {
        // Invisible or gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The shown view under root whose text is text, or null. */
    public static TextView withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Exact text match; the first one in depth-first order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown button (or the clickable row holding it) whose text is label. */
    public static void press(Activity screen, String label) {
        View button = withText(screen.getWindow().getDecorView(), label);
        if (button == null) {
            throw new AssertionError("No " + label + " shown");
        }
        // Climbs to the nearest ancestor with a click listener, such as a row holding the text.
        while (!button.hasOnClickListeners()) {
            button = (View) button.getParent();
        }
        button.performClick();
    }

    /** Opens a menu's action on a record, as a link does, and returns the action screen once the record shows text. */
    public static Activity openMenuRecord(Activity from, long menuId, long recordId, String shown) {
        // Opens the menu's action on the record, passing null as the last argument.
        LoadHelper.callMenuAction(from, ErpId.erpIdWithData(menuId), ErpId.erpIdWithData(recordId), null);
        Intent started = nextStarted(from);
        Activity screen = Robolectric.buildActivity(ClientActionActivity.class, started).setup().get();
        // Polls until the shown texts include shown, so the record is loaded.
        waitFor("the record", () -> texts(screen.getWindow().getDecorView()).contains(shown));
        return screen;
    }

    /** The next activity started from activity, waiting for it. */
    public static Intent nextStarted(Activity from) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes each intent, so successive calls return successive
        // screens.
        waitFor("a started screen", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The input of the text field whose label is label. */
    public static EditText input(View root, String label) {
        // Matches an EditTextField whose label starts with label; other views are searched through
        // their children.
        if (root instanceof EditTextField) {
            TextView title = root.findViewById(R.id.edit_label);
            if (title != null && title.getText().toString().startsWith(label)) {
                return root.findViewById(R.id.edit_text);
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = input(group.getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types text into the field labelled label as a user does: focus in, type, focus out, pause. */
    public static void type(Activity screen, String label, String text) {
        View root = screen.getWindow().getDecorView();
        EditText field = input(root, label);
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
        // Moving the clock 500 ms lets the screen's delayed reaction to the focus loss run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Presses the positive button of the dialog shown last. */
    public static void confirmLatestDialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Either AlertDialog type is handled, as the screens may show either one.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** The record of model with id on server, or null. */
    public static java.util.Map<String, Object> record(stubs.erpserver.ErpServer server, String model, long id) {
        for (java.util.Map<String, Object> record : server.records(model)) {
            // Ids are compared as long, whatever Number type the stub stored.
            if (((Number) record.get("id")).longValue() == id) {
                return record;
            }
        }
        return null;
    }

    /** Picks the item titled title in the list dialog shown last. */
    public static void pickFromList(String title) {
        // Waits until a dialog shows and lists title, then clicks that item.
        waitFor("the list " + title, () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()
                && position(items(org.robolectric.shadows.ShadowDialog.getLatestDialog()), title) >= 0);
        android.widget.ListView items = items(org.robolectric.shadows.ShadowDialog.getLatestDialog());
        int position = position(items, title);
        items.performItemClick(null, position, position);
    }

    private static android.widget.ListView items(android.app.Dialog dialog) {
        // Returns null for other dialog types, which position then treats as not found.
        return dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getListView() : null;
    }

    private static int position(android.widget.ListView items, String title) {
        // A null list or adapter ends the loop at once, giving -1.
        for (int i = 0; items != null && items.getAdapter() != null && i < items.getAdapter().getCount(); i++) {
            // Items are compared by their string form.
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                return i;
            }
        }
        return -1;
    }
}
