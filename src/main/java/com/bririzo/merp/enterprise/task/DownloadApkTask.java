/*
 * Downloads one APK over an instrumented HTTP GET in the background and writes it to a new
 * randomly named file in an update directory, reporting progress per chunk. The result is the
 * file's absolute path, or null on failure, after which getError gives the string resource id
 * explaining why. Each run first clears older files from the directory.
 */
package com.bririzo.merp.enterprise.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.bririzo.merp.R;
import com.bririzo.merp.util.AnalyticsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class DownloadApkTask extends AsyncTask<String, Integer, String> {

    private final Context mContext;
    /**
     * Null until a failure path sets it to a string resource id; read through getError once the
     * task has finished.
     */
    private Integer mError;

    private static final String TAG = "mERP";

    private static final String CACHE_UPDATE_DIR = "merp_updates";

    public DownloadApkTask(Context context) {
        mContext = context;
    }

    @Override
    protected String doInBackground(String... urls) {
        // Only the first URL is used; an empty call yields null without setting an error.
        if (urls.length == 0) {
            return null;
        }

        String urlStr = urls[0];
        try {
            URL url = new URL(urlStr);

            HttpURLConnection c = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();

            // This is -1 when the server sends no length, and that value is passed unchanged as
            // the progress total.
            int len = c.getContentLength();

            // From Android N the internal files directory is used, so the mount state only matters
            // on older versions, which write to the external cache.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                final File outputDir;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    outputDir = new File(mContext.getFilesDir(), CACHE_UPDATE_DIR);
                } else {
                    outputDir = new File(mContext.getExternalCacheDir(), CACHE_UPDATE_DIR);
                }

                if (!outputDir.exists()) {
                    outputDir.mkdirs();
                }

                try {
                    // Clearing old downloads is best effort: a failure is logged and the download
                    // still proceeds.
                    deleteFilesInDirectory(outputDir);
                } catch (Exception e) {
                    AnalyticsUtil.shared().logError(e.getMessage(), e);
                }

                final File outputFile = new File(outputDir, UUID.randomUUID() + ".apk");
                Log.d(TAG, "Try to write file " + outputFile.getAbsolutePath() + " ... ");

                if (outputFile.exists()) {
                    outputFile.delete();
                }

                outputFile.createNewFile();

                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = null;
                try {
                    is = c.getInputStream();

                    byte[] buffer = new byte[4096];
                    int len1 = 0;
                    int total = 0;
                    while ((len1 = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len1);
                        total = total + len1;
                        // Each chunk reports bytes so far and total; a 10000-byte file gives
                        // 4096/10000, 8192/10000, then 10000/10000.
                        publishProgress(total, len);
                    }
                    fos.flush();
                } finally {
                    // The nested finally blocks close the output, then the input, then disconnect,
                    // each running even if the step before it throws.
                    try {
                        fos.close();
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } finally {
                            c.disconnect();
                        }
                    }
                }

                return outputFile.getAbsolutePath();
            } else {
                mError = R.string.toast_mount_error;
                return null;
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            mError = R.string.toast_download_update_failed;
            return null;
        }
    }

    /**
     * Removes only plain files; subdirectories are left alone, and a missing or unlistable
     * directory is a no-op.
     */
    private void deleteFilesInDirectory(File dir) {
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    public Integer getError() {
        return mError;
    }
}
