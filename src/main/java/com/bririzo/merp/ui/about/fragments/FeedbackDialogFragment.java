/*
 * Composes a feedback e-mail from a severity choice, a subject and a message, and hands it to
 * another app through a send intent. onCreateView wires the views and listeners, onActivityCreated
 * fills the severity spinner and sets the send button's first state, and the message watcher keeps
 * the button enabled only while the message is not empty. sendMail reads all three inputs, appends
 * app, server and device details, starts the send activity and closes the dialog; any exception on
 * that path shows a toast instead.
 */
package com.bririzo.merp.ui.about.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bririzo.merp.R;
import com.bririzo.merp.enterprise.DeviceUtil;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpVersionInfo;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.ValueHelper;

public class FeedbackDialogFragment extends DialogFragment {
    public static final String TAG = "com.bririzo.merp.ui.about.fragments.FeedbackDialogFragment";
    public static final String TAG_EVENT = "Feedback";

    private Button mSendFeedbackButton;
    private EditText mFeedbackSubject;
    private Spinner mFeedbackSpinner;
    private EditText mFeedbackMessage;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        View viewRoot = inflater.inflate(R.layout.fragment_feedback, container, false);

        View cancelButton = viewRoot.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(createOnCancelListener());

        mFeedbackSpinner = (Spinner) viewRoot.findViewById(R.id.feedback_spinner);
        mSendFeedbackButton = (Button) viewRoot.findViewById(R.id.btn_send_feedback);
        mSendFeedbackButton.setOnClickListener(createOnSendFeedbackListener());
        mFeedbackSubject = (EditText) viewRoot.findViewById(R.id.feedback_subject);
        mFeedbackMessage = (EditText) viewRoot.findViewById(R.id.et_log_note_message);

        mFeedbackMessage.setEnabled(true);
        mFeedbackMessage.addTextChangedListener(createMessageWatcher());

        return viewRoot;
    }

    private TextWatcher createMessageWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                                      final int before, final int count) {
                // Runs on every edit, so clearing the message disables sending again.
                boolean values = !ValueHelper.isEmpty(mFeedbackMessage.getText().toString());
                mSendFeedbackButton.setEnabled(values);
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        };
    }

    private View.OnClickListener createOnSendFeedbackListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                sendMail();
            }
        };
    }

    private View.OnClickListener createOnCancelListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                DialogUtil.hideDialog(getDialog());
            }
        };
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Entries shown come from severity_entries while sendMail reads severity_values at the
        // same position, so both arrays must keep the same order and length.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_item_form, R.id.spinnerHeadTextView,
                getResources().getStringArray(R.array.severity_entries));

        adapter.setDropDownViewResource(R.layout.spinner_item_drop_view_form);
        mFeedbackSpinner.setAdapter(adapter);
        // Passing false selects the first severity without animating the change.
        mFeedbackSpinner.setSelection(0, false);

        // The watcher only fires on edits, so the button's state for the text present at creation
        // is set here once.
        boolean values = !ValueHelper.isEmpty(mFeedbackMessage.getText().toString());
        mSendFeedbackButton.setEnabled(values);
    }

    /**
     * The whole build and start sits in one try, so a missing handler for the intent or any other
     * failure ends in the toast and leaves the dialog open.
     */
    private void sendMail() {
        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("plain/text");
            String senderEmail = getString(R.string.feedback_sender);
            int position = mFeedbackSpinner.getSelectedItemPosition();
            String spinnerValue = getResources().getStringArray(R.array.severity_values)[position];

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{senderEmail});
            // The subject is the severity value, a space, then the user's subject.
            intent.putExtra(Intent.EXTRA_SUBJECT,
                     spinnerValue + " " + mFeedbackSubject.getText().toString());
            intent.putExtra(Intent.EXTRA_CC, "");
            // The body holds the message, a resource note, app version, server version, then
            // device and identifier details, separated as written.
            intent.putExtra(Intent.EXTRA_TEXT,
                mFeedbackMessage.getText().toString() + "\n\n"
                        + getString(R.string.feedback_dont_remove) + "\n\n"
                        + createMerpVersionInfo(getActivity()) + "\n"
                        + createOdooVersionInfo() + "\n\n"
                        + DeviceUtil.getDeviceInfo(getActivity()) + "\n"
                        + DeviceUtil.getIdentifierInfo(getActivity()));

            startActivity(intent);
            // Allows dismissal even if the fragment's state was already saved as the send activity
            // came to the front.
            this.dismissAllowingStateLoss();
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_mail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The silent lookup returns null when no version info was fetched; an unknown version is
     * reported then.
     */
    public static String createOdooVersionInfo() {
        ErpVersionInfo versionInfo = ErpService.getInstance().getVersionInfoSilent();
        if (versionInfo == null) {
            return "Odoo version: unknown";
        }

        return "Odoo version: " + versionInfo.getApiVersion()
                + "@" + versionInfo.getPrettyName();
    }

    /**
     * Looks up the fixed package name given here, not the context's own package, and returns
     * name@versionName(versionCode); when it is not found, the error is logged and a text with the
     * exception message is returned, so the body always gets this line.
     */
    public static String createMerpVersionInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.bririzo.merp.warehouse.lifetime", 0);

            return "mERP: com.bririzo.merp.warehouse.lifetime@" + info.versionName + "(" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            AnalyticsUtil.shared().logError("Unable to get app version.", e);

            return "Unable to fetch version info: " + e.getMessage();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window gets content, which happens later when the
        // view from onCreateView is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
