/*
 * Lets the user pick any file and uploads it to the server as a new ir.attachment linked to the
 * given model and, when one is given, the record id. execute checks the context and model, then
 * adds a PickFileFragment without a view to the activity. The fragment launches the system content
 * picker from onCreate, reads the picked file on a shared background thread, and returns to the
 * main thread to build the attachment values and send the create request. A progress dialog covers
 * both reading and upload. The saved picking flag decides whether a recreated fragment keeps
 * waiting for the picker's result or removes itself.
 */
package com.bririzo.merp.model.action.generic;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.response.ErpBaseResponse;
import com.bririzo.merp.remote.dto.response.ErpNewRecordResponse;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.ValueHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lets the user pick a file and attaches it to a record: the file is stored on the server as an
 * {@code ir.attachment} of the record's model and id.
 */
public class AddAttachmentAction extends GenericMerpAction {

    private static final long serialVersionUID = 1L;

    public AddAttachmentAction() {
        super(R.id.toolbar_id_add_attachment, R.string.title_add_attachment);
    }

    /**
     * Opens the system's file picker; the picked file is uploaded to the record. The context must
     * be a FragmentActivity, which receives the picker's result.
     *
     * @param record not used
     */
    @Override
    public void execute(Context context, String model, ErpId activeId, ErpRecord record) {
        // The fragment needs a FragmentActivity to host it, and an attachment without a model
        // could not be linked to anything, so either case shows the failure toast at once instead
        // of opening the picker.
        if (!(context instanceof FragmentActivity) || ValueHelper.isEmpty(model)) {
            Toast.makeText(context, R.string.toast_attachment_upload_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // Logged only after the input has been accepted, just before the picker is opened.
        AnalyticsUtil.shared().logEvent("BEHAVIOR", "View Record", "Add attachment");
        ((FragmentActivity) context).getSupportFragmentManager()
                .beginTransaction()
                .add(PickFileFragment.newInstance(model, activeId), PickFileFragment.TAG)
                .commitAllowingStateLoss();
    }

    /**
     * A fragment without a view that runs the file picker for the action, uploads the picked
     * file and removes itself.
     */
    public static class PickFileFragment extends Fragment {

        static final String TAG = "AddAttachmentAction.PickFileFragment";
        private static final String ARG_MODEL = "ARG_MODEL";
        private static final String ARG_RECORD_ID = "ARG_RECORD_ID";
        private static final String STATE_PICKING = "STATE_PICKING";
        /**
         * Static and single-threaded, so the file reading of every fragment queues on the same
         * background thread, one file at a time.
         */
        private static final ExecutorService READER = Executors.newSingleThreadExecutor();

        private ActivityResultLauncher<String> mPicker;
        /**
         * True from launching the picker until its result arrives; it is saved with the instance
         * state so that a recreated fragment knows whether a result is still pending.
         */
        private boolean mPicking;

        public static PickFileFragment newInstance(String model, ErpId recordId) {
            PickFileFragment fragment = new PickFileFragment();
            Bundle arguments = new Bundle();
            arguments.putString(ARG_MODEL, model);
            arguments.putSerializable(ARG_RECORD_ID, recordId);
            fragment.setArguments(arguments);
            return fragment;
        }

        public PickFileFragment() {
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registration happens in onCreate because the Activity Result API requires callers to
            // register before the fragment is started. The callback receives null when the user
            // leaves the picker without choosing, which ends the flow; a chosen URI starts the
            // upload.
            mPicker = registerForActivityResult(new ActivityResultContracts.GetContent(),
                    new ActivityResultCallback<Uri>() {
                        @Override
                        public void onActivityResult(Uri uri) {
                            mPicking = false;
                            if (uri == null) {
                                removeSelf();
                            } else {
                                upload(uri);
                            }
                        }
                    });
            mPicking = savedInstanceState != null && savedInstanceState.getBoolean(STATE_PICKING);
            if (savedInstanceState == null) {
                mPicking = true;
                mPicker.launch("*/*");
            } else if (!mPicking) {
                removeSelf();
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean(STATE_PICKING, mPicking);
        }

        /**
         * removeSelf is also reached from callbacks that can run after the fragment is already
         * detached, where getParentFragmentManager would throw. commitAllowingStateLoss lets the
         * removal go through even after the activity has saved its state.
         */
        private void removeSelf() {
            if (isAdded()) {
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }

        /**
         * The dialog is shown and the arguments are read on the main thread. Only the name query
         * and the byte read run on READER. Their results are posted back to the main looper
         * because toasts, dialogs and fragment transactions must run there. A null byte array,
         * caused by a read error or by no stream being available, ends the flow with the failure
         * toast.
         */
        private void upload(final Uri uri) {
            // The application context is used for toasts, which may appear after the activity has
            // gone.
            final Context context = requireContext().getApplicationContext();
            final FragmentActivity activity = requireActivity();
            final String model = requireArguments().getString(ARG_MODEL);
            final ErpId recordId = (ErpId) requireArguments().getSerializable(ARG_RECORD_ID);
            final android.app.ProgressDialog dialog =
                    DialogUtil.showProgress(R.string.progress_upload_attachment, activity);
            final Handler main = new Handler(Looper.getMainLooper());
            READER.execute(new Runnable() {
                @Override
                public void run() {
                    String name = queryName(context, uri);
                    byte[] content = null;
                    try {
                        content = readAll(context, uri);
                    } catch (IOException | RuntimeException e) {
                        Log.e("mERP", "Unable to read " + uri, e);
                    }
                    final byte[] data = content;
                    final String fileName = name;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (data == null) {
                                DialogUtil.hideDialog(dialog);
                                Toast.makeText(context, R.string.toast_attachment_upload_failed,
                                        Toast.LENGTH_LONG).show();
                                removeSelf();
                                return;
                            }
                            createAttachment(activity, dialog, model, recordId, fileName, data);
                        }
                    });
                }
            });
        }

        /**
         * datas holds the whole file Base64-encoded with NO_WRAP, so the string contains no line
         * breaks. res_id is added only for a non-empty id; otherwise the attachment is tied to the
         * model alone. datas_fname is sent only when the server is older than version 13. On
         * success the refresh broadcast is sent. Whatever the outcome, onFinish hides the dialog
         * and removes the fragment.
         */
        private void createAttachment(final FragmentActivity activity, final android.app.ProgressDialog dialog,
                                      String model, ErpId recordId, String fileName, byte[] data) {
            ErpService service = ErpService.getInstance();
            ErpRecord values = new ErpRecord();
            values.put("name", fileName);
            values.put("datas", Base64.encodeToString(data, Base64.NO_WRAP));
            values.put("res_model", model);
            if (!ValueHelper.isEmpty(recordId) && !recordId.isEmptyId()) {
                values.put("res_id", recordId.getData());
            }
            values.put("type", "binary");
            if (!service.isV13AndHigher()) {
                values.put("datas_fname", fileName);
            }
            final Context context = activity.getApplicationContext();
            service.getDataService().createModel(values, "ir.attachment", null,
                    new JsonResponseHandler<ErpNewRecordResponse>() {
                        @Override
                        public void onSuccess(ErpNewRecordResponse response) {
                            Toast.makeText(context, R.string.toast_attachment_uploaded,
                                    Toast.LENGTH_SHORT).show();
                            BroadcastUtil.sendRefreshBroadcast(activity);
                        }

                        @Override
                        public void onFail(ErpBaseResponse response) {
                            super.onFail(response);
                            Toast.makeText(context, R.string.toast_attachment_upload_failed,
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);
                            Toast.makeText(context, R.string.toast_attachment_upload_failed,
                                    Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            DialogUtil.hideDialog(dialog);
                            removeSelf();
                        }
                    });
        }

        /**
         * The name is taken from the resolver's DISPLAY_NAME. If the query throws, returns no row
         * or gives an empty name, the last path segment of the URI is used instead; for example, a
         * URI ending in /photo.jpg gives "photo.jpg". If that segment is also empty, the name is
         * "attachment".
         */
        private static String queryName(Context context, Uri uri) {
            String name = null;
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } catch (RuntimeException e) {
                Log.w("mERP", "No name for " + uri, e);
            }
            if (ValueHelper.isEmpty(name)) {
                name = uri.getLastPathSegment();
            }
            return ValueHelper.isEmpty(name) ? "attachment" : name;
        }

        /**
         * The whole stream is copied into memory in chunks of 8192 bytes until read returns -1.
         * The Base64 form built later is about a third larger again. A null stream from the
         * resolver returns null, which upload treats as a failed read.
         */
        private static byte[] readAll(Context context, Uri uri) throws IOException {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    return null;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                return out.toByteArray();
            }
        }
    }
}
