/*
 * Checks that binary fields of a record are filled and saved: a drawn signature on a sale order,
 * and a partner image picked from the gallery or taken with the camera. setUp logs in as admin to
 * stub servers; openEditor opens the record through a menu, taps edit and builds the editor from
 * the started intent. Each test plays the other screen's part itself, feeding its result back with
 * receiveResult, then taps Done and reads the field from the ERP stub. The gallery and camera
 * tests share savesImageOfDecoAddict for the final wait, save and check.
 */
package com.bririzo.merp.ui.action;

import static com.bririzo.merp.TestSupport.waitFor;
import static com.bririzo.merp.ui.action.FormTestSupport.input;
import static com.bririzo.merp.ui.action.FormTestSupport.nextStarted;
import static com.bririzo.merp.ui.action.FormTestSupport.openMenuRecord;
import static com.bririzo.merp.ui.action.FormTestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bririzo.merp.R;
import com.bririzo.merp.TestSupport;
import com.bririzo.merp.ui.login.SwitchUserActivity;
import com.bririzo.merp.ui.widgets.binary.ScreenDrawActivity;
import com.bririzo.merp.ui.widgets.binary.view.SignatureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowResolveInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import stubs.erpserver.ErpServer;
import stubs.licenceserver.LicenceServer;

/** A signature drawn on the signature screen, and an image picked from the gallery or taken with the camera, are saved into the record's binary field. */
@RunWith(RobolectricTestRunner.class)
public class EditBinaryFieldTest {
    private ErpServer mServer;
    private LicenceServer mLicenceServer;
    private SwitchUserActivity mLauncher;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startErpServer("16.0");
        mLicenceServer = TestSupport.startLicenceServer();
        mLauncher = TestSupport.logIn(mServer, "admin", "admin");
        // Consumes the screen the login started, so later nextStarted calls only see screens the
        // tests open.
        shadowOf(mLauncher).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        mServer.stop();
        mLicenceServer.stop();
    }

    /**
     * Waits until any labelled input shows: input matches labels by prefix, so the empty label
     * matches the first field.
     */
    private EditModelActivity openEditor(long menuId, long recordId, String shown) {
        Activity form = openMenuRecord(mLauncher, menuId, recordId, shown);
        assertTrue(shadowOf(form).clickMenuItem(R.id.id_action_edit));
        EditModelActivity editor = Robolectric.buildActivity(EditModelActivity.class, nextStarted(form)).setup().get();
        waitFor("the editor", () -> input(editor.getWindow().getDecorView(), "") != null);
        return editor;
    }

    private static void touch(View view, int action, float x, float y) {
        // Times and meta state are 0; the event is recycled back to the pool after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void drawnSignatureIsSaved() {
        EditModelActivity editor = openEditor(22, 1, "S00001");
        // On the sale order this button starts the signature screen for a result.
        editor.findViewById(R.id.btn_change_picture).performClick();

        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        Activity pad = Robolectric.buildActivity(ScreenDrawActivity.class, started.intent).setup().get();
        SignatureView signature = pad.findViewById(R.id.signature);
        // A down, move, up stroke draws a line, so the signature is no longer empty.
        touch(signature, MotionEvent.ACTION_DOWN, 20, 20);
        touch(signature, MotionEvent.ACTION_MOVE, 80, 60);
        touch(signature, MotionEvent.ACTION_UP, 120, 40);
        assertFalse(signature.isEmpty());
        assertTrue(shadowOf(pad).clickMenuItem(R.id.menu_save_drawing));
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        // Hands the pad's result to the editor as its activity result would arrive.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        // Moves the clock on so the editor's delayed handling of the new value runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        shadowOf(editor).clickMenuItem(R.id.id_action_done);
        waitFor("the save", editor::isFinishing);
        Object saved = record(mServer, "sale.order", 1).get("signature");
        // The stub keeps the binary value as a string; it must be non-empty.
        assertTrue(String.valueOf(saved), saved instanceof String && !((String) saved).isEmpty());
    }

    @Test
    public void imagePickedFromGalleryIsSaved() throws Exception {
        EditModelActivity editor = openEditor(23, 11, "Deco Addict");
        editor.findViewById(R.id.btn_change_picture).performClick();
        // On the partner the button opens a picker dialog instead of the signature screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.imagePickerGalleryButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();

        // A real 8 by 8 PNG is written so the picture can be decoded.
        File picture = new File(editor.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.parse("content://gallery.example/images/5");
        // The content resolver answers the picked URI with a cursor whose DATA column holds the
        // file's path.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{picture.getAbsolutePath()}});
        shadowOf(editor.getContentResolver()).setCursor(picked, cursor);
        // The gallery result carries only the picked URI as its data.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
        savesImageOfDecoAddict(editor);
    }

    @Test
    public void photoTakenWithCameraIsSaved() throws Exception {
        // The shared Pictures folder lies in external storage, as on a device.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        EditModelActivity editor = openEditor(23, 11, "Deco Addict");
        // Registers a camera activity for the capture intent so it resolves on the test device.
        shadowOf(editor.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "camera.example", "camera.example.CameraActivity"));
        editor.findViewById(R.id.btn_change_picture).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.imagePickerCameraButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();

        // The camera app writes the photo through the content URI it was given.
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo target is a content URI from the app's own provider, authority package name
        // plus ".provider".
        assertEquals("content", output.getScheme());
        assertEquals(editor.getPackageName() + ".provider", output.getAuthority());
        try (OutputStream out = editor.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A null result intent, as the photo was written to the given URI.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, null);
        savesImageOfDecoAddict(editor);
    }

    /** Once the returned picture is decoded into the field, Done writes it into the partner's image. */
    private void savesImageOfDecoAddict(EditModelActivity editor) {
        // Polls until the returned picture is decoded and shown in the image view.
        waitFor("the decoded image", () -> ((ImageView) editor.findViewById(R.id.image_view)).getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        shadowOf(editor).clickMenuItem(R.id.id_action_done);
        waitFor("the save", editor::isFinishing);
        // Partner 11 is the one shown as "Deco Addict".
        Object saved = record(mServer, "res.partner", 11).get("image");
        assertTrue(String.valueOf(saved), saved instanceof String && !((String) saved).isEmpty());
    }
}
