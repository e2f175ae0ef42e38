package com.bririzo.merp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Asks the user for the screen-capture grant on behalf of a fragment. Make it while the fragment
 * is being created (a field initializer), then call {@link #request()}.
 */
public class MediaProjectionPermissionRequester {

    private final Fragment mFragment;
    private final Function2<? super Integer, ? super Intent, Unit> mOnGranted;
    private final Function0<Unit> mOnDenied;
    private final ActivityResultLauncher<Intent> mLauncher;

    /**
     * @param onGranted gets the result code and data to start the capture with
     * @param onDenied  the user refused, or the device cannot capture the screen
     */
    public MediaProjectionPermissionRequester(Fragment fragment,
                                              Function2<? super Integer, ? super Intent, Unit> onGranted,
                                              Function0<Unit> onDenied) {
        mFragment = fragment;
        mOnGranted = onGranted;
        mOnDenied = onDenied;
        mLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), this::onResult);
    }

    /**
     * Shows the system's screen-capture prompt.
     */
    public void request() {
        MediaProjectionManager manager = (MediaProjectionManager) mFragment.requireContext()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager == null) {
            mOnDenied.invoke();
            return;
        }
        try {
            mLauncher.launch(manager.createScreenCaptureIntent());
        } catch (RuntimeException e) {
            mOnDenied.invoke();
        }
    }

    private void onResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            mOnGranted.invoke(result.getResultCode(), result.getData());
        } else {
            mOnDenied.invoke();
        }
    }
}
