package com.bririzo.merp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Supplies the images of {@code <img>} tags for {@link Html#fromHtml(String, Html.ImageGetter,
 * Html.TagHandler)}. Inline {@code data:image/...;base64,} sources are decoded at once; other
 * sources are loaded from the ERP server (paths starting with "/" are relative to the server URL)
 * through Volley with the session cookie. A remote image already in memory is shown at once. Any
 * other remote image has no size until its download finishes; then the returned drawable is filled
 * in and the host view sets its text again, so that the text is laid out with the image.
 */
public class MerpImageGetter implements Html.ImageGetter {

    private static final String TAG = "MerpImageGetter";
    /** Widest image shown inline, in dp, so images fit a text line on a phone */
    private static final int MAX_WIDTH_DP = 280;

    private final TextView mHost;
    private final Context mContext;

    public MerpImageGetter(TextView host) {
        mHost = host;
        mContext = host.getContext();
    }

    @Override
    public Drawable getDrawable(String source) {
        if (ValueHelper.isEmpty(source)) {
            return null;
        }
        String src = source.trim();
        if (src.startsWith("data:")) {
            return decodeInline(src);
        }

        String url = toAbsoluteUrl(src);
        if (url == null) {
            return null;
        }
        final LoadedDrawable drawable = new LoadedDrawable();
        try {
            VolleyHelper.getImageLoader().get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        drawable.setBitmap(createDrawable(response.getBitmap()));
                        if (!isImmediate) {
                            // The host's text was laid out while the image had no size.
                            mHost.setText(mHost.getText());
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.w(TAG, "Unable to load image " + source);
                }
            });
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to load image " + source, e);
        }
        return drawable;
    }

    private Drawable decodeInline(String src) {
        int comma = src.indexOf(',');
        if (comma < 0 || !src.substring(0, comma).contains(";base64")) {
            return null;
        }
        try {
            byte[] data = Base64.decode(src.substring(comma + 1), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            return bitmap == null ? null : createDrawable(bitmap);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unable to decode inline image", e);
            return null;
        }
    }

    private String toAbsoluteUrl(String src) {
        if (src.startsWith("http://") || src.startsWith("https://")) {
            return src;
        }
        String server = ErpPreference.getServerUrl(mContext);
        if (ValueHelper.isEmpty(server)) {
            return null;
        }
        if (src.startsWith("//")) {
            return (server.startsWith("https") ? "https:" : "http:") + src;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + (src.startsWith("/") ? src : "/" + src);
    }

    private BitmapDrawable createDrawable(Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
        float density = mContext.getResources().getDisplayMetrics().density;
        int width = Math.round(bitmap.getWidth() * density);
        int height = Math.round(bitmap.getHeight() * density);
        int maxWidth = Math.round(MAX_WIDTH_DP * density);
        if (width > maxWidth) {
            height = Math.round(height * ((float) maxWidth / width));
            width = maxWidth;
        }
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }

    /**
     * Stands in for a remote image, with no size until the image arrives; then takes its size and
     * draws it.
     */
    private static class LoadedDrawable extends Drawable {
        private Drawable mBitmap;

        void setBitmap(Drawable bitmap) {
            mBitmap = bitmap;
            setBounds(bitmap.getBounds());
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            if (mBitmap != null) {
                mBitmap.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            if (mBitmap != null) {
                mBitmap.setAlpha(alpha);
            }
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            if (mBitmap != null) {
                mBitmap.setColorFilter(colorFilter);
            }
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
