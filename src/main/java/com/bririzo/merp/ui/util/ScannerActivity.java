package com.bririzo.merp.ui.util;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.settings.NewSettingsActivity;
import com.bririzo.merp.util.AnalyticsUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Base of the warehouse screens that take barcodes. Scans reach {@link #onScan(String)} from:
 * <ul>
 * <li>a hardware scanner working as a keyboard: the characters typed outside a text field are
 * collected and the code is delivered when the scanner sends Enter or Tab;</li>
 * <li>the camera ({@link #scanWithCamera()}): a barcode scanner app that answers the
 * {@code com.google.zxing.client.android.SCAN} intent if one is installed, else a photo taken with
 * the camera app and decoded here with ZXing.</li>
 * </ul>
 */
public abstract class ScannerActivity extends ErpBaseUserActivity {

    private static final String ACTION_ZXING_SCAN = "com.google.zxing.client.android.SCAN";
    private static final String EXTRA_ZXING_RESULT = "SCAN_RESULT";
    /**
     * Keys further apart than this (ms) do not belong to one scan: the buffer restarts.
     */
    private static final long SCAN_KEY_TIMEOUT_MS = 1000;
    /**
     * Longest side of the photo decoded for a camera scan.
     */
    private static final int MAX_DECODE_SIZE = 1600;
    private static final String STATE_PHOTO_FILE = "scanner_photo_file";

    //region Visibility of the home features, kept by the subclasses
    protected int moVisible = View.VISIBLE;
    protected int handlingUnitsVisible = View.VISIBLE;
    protected int infoVisible = View.VISIBLE;
    protected int pwVisible = View.VISIBLE;
    protected int wpVisible = View.VISIBLE;
    protected int clpVisible = View.VISIBLE;
    protected int rfidVisible = View.VISIBLE;
    protected int palletTransfersVisible = View.VISIBLE;
    protected int scrpMVisible = View.VISIBLE;
    protected int checkingModeVisible = View.VISIBLE;
    protected int woVisible = View.VISIBLE;
    protected int pmVisible = View.VISIBLE;
    protected int ptVisible = View.VISIBLE;
    protected int iaVisible = View.VISIBLE;
    protected int itVisible = View.VISIBLE;
    protected int exVisible = View.VISIBLE;
    protected int iiVisible = View.VISIBLE;
    protected int soVisible = View.VISIBLE;
    protected int poVisible = View.VISIBLE;
    //endregion

    private final StringBuilder mScanBuffer = new StringBuilder();
    private long mLastScanKeyTime;
    /**
     * File the camera app writes the full-size photo to; null when only the thumbnail comes back.
     */
    private File mPhotoFile;

    private final ActivityResultLauncher<Intent> mScannerAppLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onScannerAppResult);
    private final ActivityResultLauncher<Intent> mPhotoLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onPhotoResult);
    private final ActivityResultLauncher<String> mCameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    takePhotoForScan();
                } else {
                    Toast.makeText(this, R.string.scanner_camera_permission_denied, Toast.LENGTH_SHORT).show();
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString(STATE_PHOTO_FILE);
            mPhotoFile = path != null ? new File(path) : null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPhotoFile != null) {
            outState.putString(STATE_PHOTO_FILE, mPhotoFile.getAbsolutePath());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String screenKey = getAnalyticsScreenKey();
        if (screenKey != null) {
            AnalyticsUtil.shared().log("Screen: " + screenKey);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A half-received code is dropped when the screen leaves the foreground.
        mScanBuffer.setLength(0);
    }

    /**
     * Called on the main thread with each scanned code (hardware scanner or camera).
     */
    public abstract void onScan(String scanResult);

    /**
     * Key under which this screen is reported to analytics; null reports nothing.
     */
    public String getAnalyticsScreenKey() {
        return null;
    }

    /**
     * Opens the settings screen.
     */
    protected void openSettingsDialog() {
        startActivity(new Intent(this, NewSettingsActivity.class));
    }

    //region Hardware scanner (keyboard input)

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (handleScannerKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Collects the characters a keyboard-mode scanner types. A focused text field keeps its input.
     *
     * @return true if the key was taken as part of a scan
     */
    private boolean handleScannerKey(KeyEvent event) {
        View focus = getCurrentFocus();
        if (focus instanceof EditText) {
            return false;
        }

        // Some scanners deliver the whole code as one event with a character string.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE && event.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
            String characters = event.getCharacters();
            if (characters != null && characters.trim().length() > 0) {
                mScanBuffer.setLength(0);
                deliverScan(characters);
                return true;
            }
            return false;
        }

        int keyCode = event.getKeyCode();
        boolean isTerminator = keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                || keyCode == KeyEvent.KEYCODE_TAB;

        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            // The matching key-up of a key taken on key-down is taken as well.
            return isTerminator ? false : mScanBuffer.length() > 0 && isPrintable(event);
        }

        long now = SystemClock.uptimeMillis();
        if (now - mLastScanKeyTime > SCAN_KEY_TIMEOUT_MS) {
            mScanBuffer.setLength(0);
        }

        if (isTerminator) {
            if (mScanBuffer.length() == 0) {
                return false;
            }
            String code = mScanBuffer.toString();
            mScanBuffer.setLength(0);
            deliverScan(code);
            return true;
        }

        if (isPrintable(event)) {
            mScanBuffer.append((char) event.getUnicodeChar());
            mLastScanKeyTime = now;
            return true;
        }
        return false;
    }

    private static boolean isPrintable(KeyEvent event) {
        int ch = event.getUnicodeChar();
        return ch > 0 && !Character.isISOControl(ch);
    }

    private void deliverScan(String code) {
        String trimmed = code.trim();
        if (trimmed.length() > 0) {
            onScan(trimmed);
        }
    }

    //endregion

    //region Camera

    /**
     * Scans a barcode with the camera; the code comes back through {@link #onScan(String)}.
     */
    public void scanWithCamera() {
        Intent scannerApp = new Intent(ACTION_ZXING_SCAN);
        if (scannerApp.resolveActivity(getPackageManager()) != null) {
            try {
                mScannerAppLauncher.launch(scannerApp);
                return;
            } catch (ActivityNotFoundException e) {
                // Falls through to the camera app.
            }
        }

        // An app that declares the camera permission may only use the camera app once granted.
        if (declaresPermission(Manifest.permission.CAMERA)
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            return;
        }
        takePhotoForScan();
    }

    private boolean declaresPermission(String permission) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void takePhotoForScan() {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (capture.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, R.string.scanner_no_camera_app, Toast.LENGTH_SHORT).show();
            return;
        }

        mPhotoFile = null;
        // A full-size photo goes through the app's file provider into external storage; without
        // external storage the camera app returns a thumbnail, which is decoded instead.
        try {
            File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir != null) {
                File file = new File(dir, "scan_" + System.currentTimeMillis() + ".jpg");
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                mPhotoFile = file;
            }
        } catch (IllegalArgumentException e) {
            mPhotoFile = null;
        }

        try {
            mPhotoLauncher.launch(capture);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.scanner_no_camera_app, Toast.LENGTH_SHORT).show();
        }
    }

    private void onScannerAppResult(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() == RESULT_OK && data != null) {
            String code = data.getStringExtra(EXTRA_ZXING_RESULT);
            if (code != null) {
                deliverScan(code);
            }
        }
    }

    private void onPhotoResult(ActivityResult result) {
        final File photoFile = mPhotoFile;
        mPhotoFile = null;
        if (result.getResultCode() != RESULT_OK) {
            if (photoFile != null) {
                photoFile.delete();
            }
            return;
        }

        Bitmap thumbnail = null;
        Intent data = result.getData();
        if (data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            thumbnail = (Bitmap) data.getExtras().get("data");
        }
        final Bitmap finalThumbnail = thumbnail;

        // Decoding a photo takes a while: it runs off the main thread.
        new Thread(() -> {
            Bitmap bitmap = null;
            if (photoFile != null && photoFile.length() > 0) {
                bitmap = loadScaled(photoFile);
            }
            if (bitmap == null) {
                bitmap = finalThumbnail;
            }
            final String code = bitmap != null ? decodeBarcode(bitmap) : null;
            if (photoFile != null) {
                photoFile.delete();
            }
            runOnUiThread(() -> {
                if (isFinishing()) {
                    return;
                }
                if (code != null) {
                    deliverScan(code);
                } else {
                    Toast.makeText(ScannerActivity.this, R.string.scanner_no_barcode_found, Toast.LENGTH_SHORT).show();
                }
            });
        }, "camera-scan-decoder").start();
    }

    private static Bitmap loadScaled(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        if (longest <= 0) {
            return null;
        }
        int sample = 1;
        while (longest / (sample * 2) >= MAX_DECODE_SIZE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Reads a barcode in the picture with ZXing; null if none is found.
     */
    private static String decodeBarcode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.values()));

        MultiFormatReader reader = new MultiFormatReader();
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (NotFoundException e) {
            // A photo taken sideways: the code may read once rotated.
            try {
                reader.reset();
                int[] rotated = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        rotated[(width - 1 - x) * height + y] = pixels[y * width + x];
                    }
                }
                RGBLuminanceSource turned = new RGBLuminanceSource(height, width, rotated);
                Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(turned)), hints);
                return result.getText();
            } catch (NotFoundException | UnsupportedOperationException ignored) {
                return null;
            }
        }
    }

    //endregion
}
