package com.bririzo.merp.ui.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.IntConsumer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.ErpError;
import com.bririzo.merp.util.GsonHelper;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Dialog helpers: progress dialogs, confirmations, text input, lists to pick from, and the error,
 * warning and retry messages of server calls. The helpers without a Context show their dialog on
 * the activity that is currently in front.
 */
public final class DialogUtil {

    private static WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);
    private static boolean sTracking;

    private DialogUtil() {
    }

    /**
     * Starts following which activity is in front, for the helpers that take no Context. Calling
     * it again does nothing.
     */
    public static synchronized void trackActivities(Application application) {
        if (sTracking || application == null) {
            return;
        }
        sTracking = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                sCurrentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                sCurrentActivity = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                if (sCurrentActivity.get() == activity) {
                    sCurrentActivity = new WeakReference<>(null);
                }
            }
        });
    }

    /**
     * Records the activity in front. ErpBaseActivity calls it while it is created and resumed.
     */
    public static void setCurrentActivity(Activity activity) {
        sCurrentActivity = new WeakReference<>(activity);
        if (activity != null) {
            trackActivities(activity.getApplication());
        }
    }

    /**
     * @return the activity in front, or null when none is alive.
     */
    @Nullable
    public static Activity getCurrentActivity() {
        Activity activity = sCurrentActivity.get();
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    @Nullable
    private static Activity findActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) {
                break;
            }
            current = base;
        }
        return null;
    }

    /**
     * The activity to show a dialog on: the given context's activity, else the one in front.
     */
    @Nullable
    private static Activity dialogHost(Context context) {
        Activity activity = findActivity(context);
        if (activity == null) {
            if (context != null && context.getApplicationContext() instanceof Application) {
                trackActivities((Application) context.getApplicationContext());
            }
            activity = getCurrentActivity();
        }
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    // ---------------------------------------------------------------- progress

    /**
     * Shows a progress dialog on the activity in front.
     */
    public static ProgressDialog showProgress(@StringRes int message) {
        return showProgress(message, null);
    }

    /**
     * Shows a spinning progress dialog with the message. Without an activity to show it on, the
     * dialog is returned unshown so that callers can still hide it.
     */
    public static ProgressDialog showProgress(@StringRes int message, Context context) {
        Activity host = dialogHost(context);
        Context dialogContext = host != null ? host : (context != null ? context : getCurrentActivity());
        if (dialogContext == null) {
            return null;
        }
        ProgressDialog dialog = new ProgressDialog(dialogContext);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(dialogContext.getString(message));
        if (host != null) {
            dialog.show();
        }
        return dialog;
    }

    public static void setMessage(ProgressDialog dialog, String message) {
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    /**
     * Sets a message formatted from the format resource and a percentage.
     */
    public static void setMessage(ProgressDialog dialog, @StringRes int format, float percent) {
        if (dialog != null) {
            dialog.setMessage(dialog.getContext().getString(format, percent));
        }
    }

    /**
     * Sets the message given as a string resource id; null leaves the message as it is.
     */
    public static void setMessage(Context context, ProgressDialog dialog, Integer message) {
        if (dialog != null && message != null) {
            Context resources = context != null ? context : dialog.getContext();
            dialog.setMessage(resources.getString(message));
        }
    }

    /**
     * Dismisses the dialog when it is showing. A dialog whose window is already gone is ignored.
     */
    public static void hideDialog(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        Activity owner = findActivity(dialog.getContext());
        if (owner != null && owner.isDestroyed()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // The window was detached with its activity.
        }
    }

    /**
     * Shows the dialog unless its activity is finishing.
     */
    public static void showDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        Activity owner = findActivity(dialog.getContext());
        if (owner != null && owner.isFinishing()) {
            return;
        }
        dialog.show();
    }

    // ---------------------------------------------------------------- messages

    /**
     * Shows the message of a server error on the activity in front.
     */
    public static void showErrorMessage(ErpError error) {
        Activity host = getCurrentActivity();
        if (host == null || error == null) {
            return;
        }
        new AlertDialog.Builder(host)
                .setTitle(R.string.dialog_util_title_error)
                .setMessage(errorText(host, error))
                .setPositiveButton(R.string.dialog_util_button_ok, null)
                .show();
    }

    /**
     * The text of a JSON-RPC error: the server's most specific message.
     */
    private static String errorText(Context context, ErpError error) {
        String message = error.getErrorMessage();
        return TextUtils.isEmpty(message) ? context.getString(R.string.dialog_util_unknown_error) : message;
    }

    private static String stringMember(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /**
     * Shows the warning an onchange call returned ({title, message}) on the activity in front.
     */
    public static void showWarning(Object warning) {
        Activity host = getCurrentActivity();
        if (host == null || warning == null) {
            return;
        }
        String title = null;
        String message = null;
        try {
            JsonElement tree = GsonHelper.getGson().toJsonTree(warning);
            if (tree.isJsonObject()) {
                title = stringMember(tree.getAsJsonObject(), "title");
                message = stringMember(tree.getAsJsonObject(), "message");
            } else if (tree.isJsonPrimitive()) {
                message = tree.getAsString();
            }
        } catch (RuntimeException e) {
            message = String.valueOf(warning);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(host)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_util_button_ok, null);
        builder.setTitle(TextUtils.isEmpty(title) ? host.getString(R.string.dialog_util_title_warning) : title);
        builder.show();
    }

    /**
     * Tells the user that a request failed and offers to run it again; the button carries the
     * given label.
     */
    public static void showRetry(@StringRes int retryLabel, final Runnable retry) {
        Activity host = getCurrentActivity();
        if (host == null) {
            return;
        }
        new AlertDialog.Builder(host)
                .setMessage(R.string.dialog_util_request_failed)
                .setPositiveButton(retryLabel, (dialog, which) -> {
                    if (retry != null) {
                        retry.run();
                    }
                })
                .setNegativeButton(R.string.dialog_util_button_cancel, null)
                .show();
    }

    /**
     * A short toast for a scan or input that does not fit.
     */
    public static void showWrongToast(Context context, String text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    // ---------------------------------------------------------------- builders

    /**
     * A question with OK and Cancel buttons.
     */
    public static DialogBuilder confirmDialog(Context context) {
        return new DialogBuilder(context);
    }

    /**
     * Offers an app update; the link to the release is shown as the message.
     */
    public static DialogBuilder updateDialog(Context context, String url) {
        DialogBuilder builder = new DialogBuilder(context);
        builder.mLinkMessage = true;
        builder.setMessage(url);
        return builder;
    }

    /**
     * A dialog with one empty text field; OK hands its text to the OK action.
     */
    public static DialogBuilder showEditTextDialog(Context context) {
        DialogBuilder builder = new DialogBuilder(context);
        builder.mWithEditText = true;
        return builder;
    }

    /**
     * Asks for the name of a new item, starting with the given text.
     */
    public static DialogBuilder showCreateNewItemDialog(Context context, String initialText) {
        DialogBuilder builder = new DialogBuilder(context);
        builder.mWithEditText = true;
        builder.mInitialText = initialText;
        return builder;
    }

    /**
     * A list of records to pick from; a tap hands the row's position to the listener and closes
     * the dialog.
     */
    public static DialogBuilder showChooseRecordDialog(Context context, List<String> records, IntConsumer onChosen) {
        DialogBuilder builder = new DialogBuilder(context);
        builder.mItems = records;
        builder.mItemListener = onChosen;
        builder.mShowOk = false;
        return builder;
    }

    /**
     * Shows a list of entries to choose one from. Cancelling runs onCancel.
     */
    public static void showChooseOneDialog(Context context, String title, List<String> entries,
                                           IntConsumer onChosen, Runnable onCancel) {
        DialogBuilder builder = new DialogBuilder(context);
        builder.mItems = entries;
        builder.mItemListener = onChosen;
        builder.mShowOk = false;
        builder.setTitle(title);
        builder.setNegativeAction(onCancel);
        builder.mCancelAction = onCancel;
        builder.show();
    }

    /**
     * Builds and shows the dialogs above. Set the parts, then call {@link #show()}.
     */
    public static class DialogBuilder {

        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private boolean mLinkMessage;

        private boolean mShowOk = true;
        private CharSequence mOkLabel;
        private Runnable mOkAction;
        private Consumer<String> mTextOkAction;

        private boolean mShowNegative = true;
        private CharSequence mNegativeLabel;
        private Runnable mNegativeAction;
        private Runnable mCancelAction;

        private CharSequence mNeutralLabel;
        private Runnable mNeutralAction;

        private boolean mWithEditText;
        private String mInitialText;
        private CharSequence mEditTextHint;
        private boolean mUseTextWatcher;
        private EditText mEditText;

        private List<String> mItems;
        private IntConsumer mItemListener;

        private Runnable mDismissAction;

        DialogBuilder(Context context) {
            Activity host = dialogHost(context);
            mContext = host != null ? host : context;
        }

        public DialogBuilder setTitle(@StringRes int title) {
            mTitle = mContext.getString(title);
            return this;
        }

        public DialogBuilder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public DialogBuilder setMessage(@StringRes int message) {
            mMessage = mContext.getString(message);
            return this;
        }

        public DialogBuilder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public DialogBuilder setOkAction(Runnable action) {
            mOkAction = action;
            return this;
        }

        public DialogBuilder setOkAction(@StringRes int label, Runnable action) {
            return setOkAction(mContext.getString(label), action);
        }

        public DialogBuilder setOkAction(CharSequence label, Runnable action) {
            mOkLabel = label;
            mOkAction = action;
            return this;
        }

        /**
         * OK action of the text dialogs: receives the typed text.
         */
        public DialogBuilder setOkAction(Consumer<String> action) {
            mTextOkAction = action;
            return this;
        }

        public DialogBuilder setNegativeAction(Runnable action) {
            mShowNegative = true;
            mNegativeAction = action;
            return this;
        }

        public DialogBuilder setNegativeAction(@StringRes int label, Runnable action) {
            return setNegativeAction(mContext.getString(label), action);
        }

        public DialogBuilder setNegativeAction(CharSequence label, Runnable action) {
            mNegativeLabel = label;
            return setNegativeAction(action);
        }

        public DialogBuilder setNeutralAction(@StringRes int label, Runnable action) {
            mNeutralLabel = mContext.getString(label);
            mNeutralAction = action;
            return this;
        }

        /**
         * Shows the dialog with its OK button only.
         */
        public DialogBuilder hideNegativeBtn() {
            mShowNegative = false;
            return this;
        }

        public DialogBuilder setEditTextHint(@StringRes int hint) {
            mEditTextHint = mContext.getString(hint);
            return this;
        }

        /**
         * Keeps OK disabled while the text field is empty.
         */
        public DialogBuilder useTextWatcher() {
            mUseTextWatcher = true;
            return this;
        }

        public DialogBuilder setOnDismissListener(Runnable action) {
            mDismissAction = action;
            return this;
        }

        /**
         * A listener that puts a scanned code into the text field of the dialog.
         */
        public Consumer<String> getScanListener() {
            return code -> {
                if (mEditText != null) {
                    mEditText.setText(code);
                    mEditText.setSelection(mEditText.getText().length());
                } else {
                    mInitialText = code;
                }
            };
        }

        private String typedText() {
            return mEditText != null ? mEditText.getText().toString() : "";
        }

        private View createEditText() {
            mEditText = new EditText(mContext);
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            mEditText.setSingleLine(true);
            if (mInitialText != null) {
                mEditText.setText(mInitialText);
                mEditText.setSelection(mInitialText.length());
            }
            if (mEditTextHint != null) {
                mEditText.setHint(mEditTextHint);
            }
            FrameLayout container = new FrameLayout(mContext);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    mContext.getResources().getDisplayMetrics());
            container.setPadding(padding, padding / 2, padding, 0);
            container.addView(mEditText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return container;
        }

        /**
         * Builds and shows the dialog.
         *
         * @return the dialog, or null when there is no screen to show it on.
         */
        public AlertDialog show() {
            Activity host = findActivity(mContext);
            if (host == null || host.isFinishing()) {
                return null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            if (mTitle != null) {
                builder.setTitle(mTitle);
            }
            if (mItems != null) {
                builder.setItems(mItems.toArray(new CharSequence[0]), (dialog, which) -> {
                    if (mItemListener != null) {
                        mItemListener.accept(which);
                    }
                });
            } else if (mMessage != null && !mLinkMessage) {
                builder.setMessage(mMessage);
            }
            if (mWithEditText) {
                builder.setView(createEditText());
            }
            if (mShowOk) {
                builder.setPositiveButton(mOkLabel != null ? mOkLabel : mContext.getString(R.string.dialog_util_button_ok),
                        (dialog, which) -> {
                            if (mTextOkAction != null) {
                                mTextOkAction.accept(typedText());
                            }
                            if (mOkAction != null) {
                                mOkAction.run();
                            }
                        });
            }
            if (mShowNegative) {
                builder.setNegativeButton(mNegativeLabel != null ? mNegativeLabel : mContext.getString(R.string.dialog_util_button_cancel),
                        (dialog, which) -> {
                            if (mNegativeAction != null) {
                                mNegativeAction.run();
                            }
                        });
            }
            if (mNeutralLabel != null) {
                builder.setNeutralButton(mNeutralLabel, (dialog, which) -> {
                    if (mNeutralAction != null) {
                        mNeutralAction.run();
                    }
                });
            }
            if (mCancelAction != null) {
                builder.setOnCancelListener(dialog -> mCancelAction.run());
            }
            builder.setOnDismissListener(dialog -> {
                if (mDismissAction != null) {
                    mDismissAction.run();
                }
            });
            if (mLinkMessage && mMessage != null) {
                TextView link = new TextView(mContext);
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                        mContext.getResources().getDisplayMetrics());
                link.setPadding(padding, padding / 2, padding, 0);
                link.setText(mMessage);
                Linkify.addLinks(link, Linkify.WEB_URLS);
                link.setMovementMethod(LinkMovementMethod.getInstance());
                builder.setView(link);
            }

            final AlertDialog dialog = builder.create();
            dialog.show();
            if (mUseTextWatcher && mEditText != null) {
                final Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (ok != null) {
                    ok.setEnabled(!TextUtils.isEmpty(mEditText.getText()));
                    mEditText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            ok.setEnabled(!TextUtils.isEmpty(s));
                        }
                    });
                }
            }
            return dialog;
        }
    }
}
