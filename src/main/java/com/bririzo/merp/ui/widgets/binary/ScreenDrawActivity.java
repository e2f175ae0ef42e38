/*
 * Lets the user draw on a SignatureView and hands the drawing back to the calling activity as PNG
 * bytes. Callers start it with an intent from newInstance, which may carry a target height and
 * width. onCreate reads those sizes, and choosing the save menu item runs saveSignatureAndReturn.
 * That method renders the view into a bitmap, scales it to fit the target box and encodes it as
 * PNG. It then finishes with RESULT_OK and the bytes under EXTRA_BITMAP. If any step throws, the
 * error is logged and the activity stays open with no result set.
 */
package com.bririzo.merp.ui.widgets.binary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.widgets.binary.view.SignatureView;
import com.bririzo.merp.util.AnalyticsUtil;

import java.io.ByteArrayOutputStream;

public class ScreenDrawActivity extends ErpBaseUserActivity {

    /** PNG-encoded bytes of the drawing */
    public static final String EXTRA_BITMAP = "ScreenDrawActivity.EXTRA_BITMAP";

    /**
     * Intent extra keys for the optional target size; onCreate reads them back with -1 as the
     * default.
     */
    private static final String ARG_TARGET_HEIGHT = "target_height";
    private static final String ARG_TARGET_WIDTH = "target_width";
    /**
     * Fallback box of 260 by 260, used for any side whose target is missing or not positive.
     */
    private static final int TARGET_WIDTH = 260;
    private static final int TARGET_HEIGHT = 260;

    private SignatureView mSignatureView;
    private int mTargetWidth;
    private int mTargetHeight;

    /**
     * Carries no size extras, so both targets read as -1 and the drawing is fitted into the 260 by
     * 260 fallback box.
     */
    public static Intent newInstance(Context context) {
        return new Intent(context, ScreenDrawActivity.class);
    }

    /**
     * Height comes before width in the arguments; a zero or negative value makes that side fall
     * back to 260.
     */
    public static Intent newInstance(Context context, int targetHeight, int targetWidth) {
        Intent result = new Intent(context, ScreenDrawActivity.class);
        result.putExtra(ARG_TARGET_HEIGHT, targetHeight);
        result.putExtra(ARG_TARGET_WIDTH, targetWidth);
        return result;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setMainTheme(true);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_screen_draw);

        setDisplayHomeEnabled(true);

        // The value -1 marks "not given"; saveSignatureAndReturn treats any value of zero or less
        // the same way.
        mTargetHeight = getIntent().getIntExtra(ARG_TARGET_HEIGHT, -1);
        mTargetWidth = getIntent().getIntExtra(ARG_TARGET_WIDTH, -1);

        mSignatureView = (SignatureView)findViewById(R.id.signature);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared first so that only the entries from the inflated menu remain.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_screen_draw, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == R.id.menu_save_drawing) {
            saveSignatureAndReturn();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveSignatureAndReturn() {
        try {
            // The bitmap takes the view's measured size; a zero size makes createBitmap throw,
            // which the catch below handles.
            Bitmap bitmap = Bitmap.createBitmap(mSignatureView.getMeasuredWidth(), mSignatureView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            mSignatureView.layout(mSignatureView.getLeft(), mSignatureView.getTop(), mSignatureView.getRight(), mSignatureView.getBottom());
            mSignatureView.draw(c);

            int targetWidth = (mTargetWidth > 0 ? mTargetWidth : TARGET_WIDTH);
            int targetHeight = (mTargetHeight > 0 ? mTargetHeight: TARGET_HEIGHT);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float scaleWidth = (float) targetWidth / width;
            float scaleHeight = (float) targetHeight / height;
            // Taking the smaller factor keeps the aspect ratio inside the box. For example, a
            // 1080x540 view with a 260x260 target gives factors 0.2407 and 0.4815; using 0.2407
            // yields 260x130. A view smaller than the box is scaled up.
            float scale = Math.min(scaleWidth, scaleHeight);

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bitmapData = baos.toByteArray();

            Intent result = new Intent();
            result.putExtra(EXTRA_BITMAP, bitmapData);
            setResult(RESULT_OK, result);
            finish();
        } catch (Throwable e) {
            AnalyticsUtil.shared().logError("Unable to send drawing result.", e);
        }

    }
}
