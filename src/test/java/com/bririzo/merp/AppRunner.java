/*
 * Drives the app's screens under Robolectric and prints the visible text of each one. run opens
 * the launcher and points it at the server given by -Dmerp.server. It loads the database list and
 * prints the screen. When a login is given, it signs in, builds the screen the launcher started,
 * and prints that one too. The print methods walk the view tree, showing each visible text view's
 * text or hint and each spinner's selection.
 */
package com.bririzo.merp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririzo.merp.ui.login.SwitchUserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app under Robolectric against a running ERP server and prints what the screens show:
 * Android opens the launcher; with -Dmerp.login and -Dmerp.password the form is filled and sent,
 * and the home screen that opens is printed too. Not part of the test suite (run it by name, see
 * the README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() {
        // Without -Dmerp.server, a server on the local machine at port 8069 is used.
        String server = System.getProperty("merp.server", "http://127.0.0.1:8069");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SwitchUserActivity launcher = Robolectric.buildActivity(SwitchUserActivity.class, intent).setup().get();
        ((EditText) launcher.findViewById(R.id.server_url)).setText(server);
        launcher.findViewById(R.id.btn_load_databases).performClick();
        Spinner databases = launcher.findViewById(R.id.database);
        // Waits until the server's database list has filled the spinner.
        TestSupport.waitFor("the database list", () -> databases.getCount() > 0);
        print(launcher);

        String login = System.getProperty("merp.login");
        // Without -Dmerp.login, the run ends after the first screen.
        if (login == null) {
            return;
        }
        ((EditText) launcher.findViewById(R.id.login)).setText(login);
        ((EditText) launcher.findViewById(R.id.password)).setText(System.getProperty("merp.password", ""));
        launcher.findViewById(R.id.btn_login).performClick();
        // The launcher finishing marks the end of the login.
        TestSupport.waitFor("the login", launcher::isFinishing);
        // Robolectric records the started activity instead of opening it, so it is built here from
        // the recorded intent.
        Intent home = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(classOf(home), home).setup().get();
        // A fixed five seconds for the home screen's server replies to arrive before it is
        // printed.
        long settled = System.currentTimeMillis() + 5000;
        TestSupport.waitFor("the home screen's replies", () -> System.currentTimeMillis() > settled);
        print(screen);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A null hint becomes the text "null" here, which the next line filters out.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "" + text.getHint();
            if (!shown.isEmpty() && !"null".equals(shown)) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedItem() != null) {
            System.out.println(indent + "Spinner: " + ((Spinner) view).getSelectedItem());
        }
        if (view instanceof ViewGroup) {
            // Each level of children is indented two more spaces.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
