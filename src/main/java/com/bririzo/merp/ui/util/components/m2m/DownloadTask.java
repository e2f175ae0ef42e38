package com.bririzo.merp.ui.util.components.m2m;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.DialogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Downloads one file from the server in the background, with a progress dialog, and opens it when
 * done. Subclasses fetch the file in {@link #doInBackground} with the synchronous client into
 * {@link #prepareTmpFile()} and hand it to {@link #replaceTargetFile(File)} on success; the
 * file is kept as {@link #mFileName} in {@link #getDownLoadSubDirectory()}, a folder under
 * {@link #finalExternalDir}.
 */
public abstract class DownloadTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "mERP";

    protected final Context mContext;
    /**
     * Root folder of the app's downloads.
     */
    protected final File finalExternalDir;
    /**
     * Name the downloaded file is saved under.
     */
    protected String mFileName;
    /**
     * Path of the saved file; null until a download succeeded.
     */
    protected String mDownloadedFile;

    private ProgressDialog mDialog;

    public DownloadTask(Context context) {
        mContext = context;
        finalExternalDir = getDownloadRoot(context);
    }

    /**
     * @return path of the folder the file is saved in
     */
    public abstract String getDownLoadSubDirectory();

    /**
     * @return string resource shown in the progress dialog
     */
    @StringRes
    public abstract int getDialogHeader();

    /**
     * The app's download folder: its external "Download" folder, or a private one when there is
     * no external storage.
     */
    public static File getDownloadRoot(Context context) {
        File root = null;
        try {
            root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        } catch (RuntimeException e) {
            Log.e(TAG, "No external storage", e);
        }
        if (root == null) {
            root = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        if (!root.exists() && !root.mkdirs()) {
            Log.w(TAG, "Unable to create " + root);
        }
        return root;
    }

    /**
     * Asks the user whether to download the named file; onConfirm runs on yes.
     */
    public static void showDownloadDialog(Context context, String fileName, final Runnable onConfirm) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.download_dialog_title)
                .setMessage(context.getString(R.string.download_dialog_message,
                        fileName != null ? fileName : ""))
                .setPositiveButton(R.string.download_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                })
                .setNegativeButton(R.string.download_dialog_cancel, null)
                .create();
        DialogUtil.showDialog(dialog);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDialog = DialogUtil.showProgress(getDialogHeader(), mContext);
    }

    @Override
    protected void onPostExecute(String path) {
        super.onPostExecute(path);
        DialogUtil.hideDialog(mDialog);
        if (path == null) {
            Toast.makeText(mContext, R.string.toast_download_failed, Toast.LENGTH_LONG).show();
            return;
        }
        File file = new File(path);
        Toast.makeText(mContext, mContext.getString(R.string.toast_download_saved, file.getAbsolutePath()),
                Toast.LENGTH_LONG).show();
        openFile(mContext, file);
    }

    /**
     * A new empty temporary file for the download.
     */
    protected File prepareTmpFile() {
        try {
            return File.createTempFile("download", ".tmp", mContext.getCacheDir());
        } catch (IOException e) {
            Log.e(TAG, "Unable to create a temporary file", e);
            return new File(mContext.getCacheDir(), "download_" + System.nanoTime() + ".tmp");
        }
    }

    /**
     * Moves the downloaded temporary file to its place, replacing a file of the same name, and
     * keeps its path in {@link #mDownloadedFile}.
     */
    protected void replaceTargetFile(File downloaded) {
        if (downloaded == null || !downloaded.exists()) {
            return;
        }
        File directory = new File(getDownLoadSubDirectory());
        if (!directory.exists() && !directory.mkdirs()) {
            Log.w(TAG, "Unable to create " + directory);
        }
        File target = new File(directory, safeFileName(mFileName));
        if (target.exists() && !target.delete()) {
            Log.w(TAG, "Unable to replace " + target);
        }
        if (!downloaded.renameTo(target)) {
            try {
                copy(downloaded, target);
            } catch (IOException e) {
                Log.e(TAG, "Unable to save " + target, e);
                return;
            } finally {
                //noinspection ResultOfMethodCallIgnored
                downloaded.delete();
            }
        }
        mDownloadedFile = target.getAbsolutePath();
    }

    /**
     * The name without path separators and characters file systems refuse; "download" when empty.
     */
    public static String safeFileName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "download";
        }
        return name.trim().replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Offers the file to the apps that can show it; a toast when none can.
     */
    public static void openFile(Context context, File file) {
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, getMimeType(file.getName()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, context.getString(R.string.download_open_with));
            if (!(context instanceof android.app.Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Log.w(TAG, "Unable to open " + file, e);
            Toast.makeText(context, R.string.toast_download_no_viewer, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The MIME type of a file name's extension; a generic type when unknown.
     */
    public static String getMimeType(String fileName) {
        String type = null;
        int dot = fileName != null ? fileName.lastIndexOf('.') : -1;
        if (dot >= 0 && dot < fileName.length() - 1) {
            String extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type != null ? type : "*/*";
    }
}
