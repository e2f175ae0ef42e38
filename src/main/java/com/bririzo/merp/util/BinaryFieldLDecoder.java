package com.bririzo.merp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Decodes a picked or photographed image file off the UI thread for a binary field. Large images
 * are downsampled so that neither side exceeds {@link #MAX_SIDE} pixels. Callers override
 * {@link #onPostExecute(Bitmap)}, which receives null when the file cannot be decoded.
 */
public class BinaryFieldLDecoder extends AsyncTask<Void, Void, Bitmap> {

    private static final String TAG = "BinaryFieldLDecoder";

    /** Longest side of the decoded bitmap, in pixels */
    public static final int MAX_SIDE = 1024;

    private final String mFilePath;

    public BinaryFieldLDecoder(String filePath) {
        mFilePath = filePath;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (ValueHelper.isEmpty(mFilePath)) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mFilePath, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calculateSampleSize(bounds.outWidth, bounds.outHeight);
            Bitmap bitmap = BitmapFactory.decodeFile(mFilePath, options);
            if (bitmap == null) {
                return null;
            }

            // The sample size is a power of two, so the result can still be larger than wanted.
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float scale = Math.min(1f, (float) MAX_SIDE / Math.max(width, height));

            Matrix matrix = new Matrix();
            if (scale < 1f) {
                matrix.postScale(scale, scale);
            }
            if (matrix.isIdentity()) {
                return bitmap;
            }
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            if (result != bitmap) {
                bitmap.recycle();
            }
            return result;
        } catch (OutOfMemoryError | RuntimeException e) {
            Log.e(TAG, "Unable to decode " + mFilePath, e);
            return null;
        }
    }

    private static int calculateSampleSize(int width, int height) {
        int sampleSize = 1;
        while (Math.max(width, height) / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
