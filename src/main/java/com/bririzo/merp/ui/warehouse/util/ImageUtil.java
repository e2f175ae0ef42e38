package com.bririzo.merp.ui.warehouse.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * Turns photos upright: reads the rotation a camera wrote into a photo's EXIF data and rotates
 * bitmaps.
 */
public final class ImageUtil {
    private static final String TAG = "ImageUtil";

    private ImageUtil() {
    }

    /**
     * @param uri a file Uri, or a plain path parsed as a Uri, of a JPEG photo
     * @return the clockwise angle (0, 90, 180 or 270) that turns the photo upright; 0 when the
     * file cannot be read or has no orientation
     */
    public static int getRotateBitmapAngle(Uri uri) {
        if (uri == null || uri.getPath() == null) {
            return 0;
        }
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            return 0;
        }
        try {
            ExifInterface exif = new ExifInterface(uri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Cannot read the orientation of " + uri, e);
            return 0;
        }
    }

    /**
     * @return a copy of the bitmap turned clockwise by the angle; the bitmap itself for a null
     * bitmap or a zero angle
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        if (bitmap == null || angle % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
