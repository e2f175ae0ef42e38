package com.bririzo.merp.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.util.BroadcastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the app's activities: theme, action bar helpers, a background thread, the receiver that
 * closes windows opened as "new", and the runtime permissions the screens ask for.
 */
public class ErpBaseActivity extends AppCompatActivity {

    protected Context mContext;

    /**
     * Extra carrying the request code an activity was started for, see {@link #getRequestCode()}.
     */
    public static final String EXTRA_REQUEST_CODE = "com.bririzo.merp.ui.ErpBaseActivity#EXTRA_REQUEST_CODE";

    public static final int REQUEST_PERMISSION_STORAGE = 901;
    public static final int REQUEST_PERMISSION_CAMERA = 902;
    public static final int REQUEST_PERMISSION_CONTACTS = 903;
    public static final int REQUEST_PERMISSION_CALENDAR = 904;

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    private BroadcastReceiver mCloseReceiver;
    private boolean mDisplayHomeEnabled;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        mContext = this;
        DialogUtil.setCurrentActivity(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DialogUtil.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (mCloseReceiver != null) {
            BroadcastUtil.unRegisterReceiver(this, mCloseReceiver);
        }
        super.onDestroy();
    }

    /**
     * Applies the app's main theme. Call it before super.onCreate.
     */
    public void setMainTheme(boolean mainTheme) {
        if (mainTheme) {
            setTheme(R.style.BririzoMaterialThemeDark);
        }
    }

    /**
     * Shows the action bar's up arrow; tapping it acts as the back key.
     */
    public void setDisplayHomeEnabled(boolean enabled) {
        mDisplayHomeEnabled = enabled;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
            actionBar.setHomeButtonEnabled(enabled);
        }
    }

    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDisplayHomeEnabled && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the task on a background thread.
     */
    public void runOnBgThread(Runnable task) {
        BACKGROUND.execute(task);
    }

    /**
     * Receiver that finishes this activity; registered by windows opened with target "new" so
     * that their action can close them. It is unregistered when the activity is destroyed.
     */
    public BroadcastReceiver getCloseReceiver() {
        if (mCloseReceiver == null) {
            mCloseReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            };
        }
        return mCloseReceiver;
    }

    /**
     * Hides the soft keyboard shown for the view, or for the focused view when view is null.
     */
    public void hideKeyboard(@Nullable View view) {
        View target = view != null ? view : getCurrentFocus();
        if (target == null) {
            target = getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /**
     * The request code this activity was started for with startActivityForResult from one of
     * the app's activities; -1 otherwise.
     */
    public int getRequestCode() {
        Intent intent = getIntent();
        return intent != null ? intent.getIntExtra(EXTRA_REQUEST_CODE, -1) : -1;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (intent != null && requestCode >= 0) {
            intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        }
        super.startActivityForResult(intent, requestCode, options);
    }

    /**
     * Asks for write access to shared storage when it is not granted yet; the manifest declares it
     * up to SDK 28 only, and from 29 the app's own files folder needs none.
     */
    public void checkStorage() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            requestMissing(REQUEST_PERMISSION_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Asks for the camera when it is not granted yet.
     */
    public void checkCamera() {
        requestMissing(REQUEST_PERMISSION_CAMERA, Manifest.permission.CAMERA);
    }

    /**
     * Asks for the contacts (read and write) when they are not granted yet.
     */
    public void checkContacts() {
        requestMissing(REQUEST_PERMISSION_CONTACTS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
    }

    /**
     * Asks for the calendar (read and write) when it is not granted yet.
     */
    public void checkCalendar() {
        requestMissing(REQUEST_PERMISSION_CALENDAR, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * @return true when every permission was already granted; otherwise the missing ones are
     * requested.
     */
    protected boolean requestMissing(int requestCode, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        return false;
    }
}
