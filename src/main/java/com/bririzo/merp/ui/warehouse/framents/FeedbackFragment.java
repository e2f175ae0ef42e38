/*
 * Collects a feedback or bug message and either hands it to an email app or, for bug reports,
 * starts a screen-recording service that carries the message. A send click stops a running
 * recording, asks for screen-capture permission when the record switch is on, or otherwise builds
 * the email. Once the capture grant arrives it is kept in the pending fields while notification
 * permission is asked on newer Android. Then the service starts and a receiver waits for its
 * started or failed broadcast. Feedback type and login state are written to the saved instance
 * state and read back in onCreate.
 */
package com.bririzo.merp.ui.warehouse.framents;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.bririzo.merp.R;
import com.bririzo.merp.enterprise.DeviceUtil;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpVersionInfo;
import com.bririzo.merp.ui.warehouse.FeedBackType;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.MediaProjectionPermissionRequester;
import com.bririzo.merp.util.ReportMode;
import com.bririzo.merp.util.ReportRecordingService;
import com.bririzo.merp.util.ValueHelper;

import java.util.UUID;

import kotlin.Unit;

public class FeedbackFragment extends Fragment {
    private EditText mFeedbackMessage;
    private Button mSendFeedbackButton;
    /**
     * Defaults used when the fragment is built without newInstance; onCreate overwrites both when
     * saved state holds a type.
     */
    private FeedBackType feedbackType = FeedBackType.FEEDBACK;
    private boolean isLoggedIn = true;

    private SwitchCompat recordScreenSwitch;

    /**
     * Hold the screen-capture grant across the notification permission prompt; a null
     * pendingResultData means no grant is waiting.
     */
    private int pendingResultCode;
    private Intent pendingResultData;

    /**
     * Registered at field initialization, as registerForActivityResult must be called before the
     * fragment is created. The callback ignores the granted flag, so recording starts whether or
     * not notifications were allowed.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    granted -> startRecordingWithPending()
            );

    private static final String STATE_FEEDBACK_TYPE = "feedback_type";
    private static final String STATE_LOGGED_IN = "is_logged_in";

    /**
     * Keeps register and unregister idempotent, since unregistering can happen from the receiver
     * itself and again from onDestroyView.
     */
    private boolean recordingResultReceiverRegistered = false;
    private final BroadcastReceiver recordingResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On start the receiver detaches itself and closes this screen. The isAdded check
            // matters because the broadcast can arrive after the fragment is detached, when
            // requireActivity would throw.
            if ("ReportRecordingService.ACTION_RECORDING_STARTED".equals(action)) {
                unregisterRecordingResultReceiver();
                if (isAdded()) {
                    requireActivity().getSupportFragmentManager().popBackStack();
                }
            } else if ("ReportRecordingService.ACTION_RECORDING_FAILED".equals(action)) {
                unregisterRecordingResultReceiver();
                if (isAdded()) {
                    Toast.makeText(requireContext(), R.string.recording_cancelled_text_only, Toast.LENGTH_LONG).show();
                    sendMail();
                }
            }
        }
    };

    /**
     * The lambdas return Unit.INSTANCE because the requester takes Kotlin function types. A grant
     * moves on to the notification check; a denial unchecks the switch.
     */
    private final MediaProjectionPermissionRequester permissionRequester =
            new MediaProjectionPermissionRequester(
                    this,
                    (resultCode, resultData) -> {
                        ensureNotificationPermissionThenStart(resultCode, resultData);
                        return Unit.INSTANCE;
                    },
                    () -> {
                        onMediaProjectionPermissionDenied();
                        return Unit.INSTANCE;
                    }
            );

    private void registerRecordingResultReceiver() {
        if (recordingResultReceiverRegistered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction("ReportRecordingService.ACTION_RECORDING_STARTED");
        filter.addAction("ReportRecordingService.ACTION_RECORDING_FAILED");
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching this receiver.
        ContextCompat.registerReceiver(
                requireContext(),
                recordingResultReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
        recordingResultReceiverRegistered = true;
    }

    private void unregisterRecordingResultReceiver() {
        if (!recordingResultReceiverRegistered) return;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored and the flag is still cleared.
        try {
            requireContext().unregisterReceiver(recordingResultReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        recordingResultReceiverRegistered = false;
    }

    /**
     * Sets fields directly instead of an arguments bundle, so the values survive recreation only
     * through onSaveInstanceState.
     */
    public static FeedbackFragment newInstance(FeedBackType type, boolean isLoggedIn) {
        FeedbackFragment fragment = new FeedbackFragment();
        fragment.feedbackType = type;
        fragment.isLoggedIn = isLoggedIn;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when the key is present; FeedBackType.valueOf would throw on a missing or
        // unknown name.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_FEEDBACK_TYPE)) {
            feedbackType = FeedBackType.valueOf(savedInstanceState.getString(STATE_FEEDBACK_TYPE));
            isLoggedIn = savedInstanceState.getBoolean(STATE_LOGGED_IN, true);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_FEEDBACK_TYPE, feedbackType.name());
        outState.putBoolean(STATE_LOGGED_IN, isLoggedIn);
    }

    @Override
    public void onDestroyView() {
        // Unregistered here while the context is still reachable, so the receiver does not outlive
        // the view.
        unregisterRecordingResultReceiver();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.fragment_feedback_new, container, false);
        mSendFeedbackButton = v.findViewById(R.id.btn_send_feedback);
        // Order matters: a running recording is always stopped first, before opt-in or email is
        // considered.
        mSendFeedbackButton.setOnClickListener(view -> {
            if (isRecordingActive()) {
                stopActiveRecording();
                return;
            }
            if (isRecordingOptIn()) {
                requestRecordingPermission();
            } else {
                sendMail();
            }
        });
        mFeedbackMessage = v.findViewById(R.id.et_log_note_message);
        mFeedbackMessage.addTextChangedListener(createMessageWatcher());

        initRecordScreenSection(v);

        // When the view is rebuilt while recording runs, the switch is locked on and the button
        // turns into a stop action.
        if (isRecordingActive()) applyActiveRecordingState();

        return v;
    }

    private void initRecordScreenSection(@NonNull View v) {
        // When hidden, recordScreenSwitch stays null, which makes isRecordingOptIn return false
        // for the fragment's lifetime.
        if (!shouldShowRecordScreenSection()) return;
        View section = v.findViewById(R.id.record_screen_section);
        section.setVisibility(View.VISIBLE);
        recordScreenSwitch = v.findViewById(R.id.record_screen_switch);
        recordScreenSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mSendFeedbackButton.setText(submitButtonLabelRes(isChecked));
            updateSubmitState();
        });
    }

    private void applyActiveRecordingState() {
        if (recordScreenSwitch != null) {
            recordScreenSwitch.setChecked(true);
            recordScreenSwitch.setEnabled(false);
        }
        // Enabled regardless of message text, because stopping needs no message.
        mSendFeedbackButton.setText(R.string.report_recording_stop_action);
        mSendFeedbackButton.setEnabled(true);
    }

    private boolean isRecordingActive() {
        return ReportMode.isActive.get();
    }

    private void stopActiveRecording() {
        ReportRecordingService.stop(requireContext());
    }

    private TextWatcher createMessageWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSubmitState();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
    }

    /**
     * Example: empty text with the switch off disables the button; turning the switch on enables
     * it even with empty text.
     */
    private void updateSubmitState() {
        mSendFeedbackButton.setEnabled(
                shouldEnableSubmit(isRecordingOptIn(), mFeedbackMessage.getText().toString())
        );
    }

    private void sendMail() {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            String[] sendTo = {getString(R.string.feedback_sender)};
            String subject = getString(R.string.feedback_type_format, this.feedbackType.name());
            emailIntent.putExtra(Intent.EXTRA_EMAIL, sendTo);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_CC, "");
            // Body is the message, a marker line, app and server versions, license block, then
            // device and identifier info.
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    mFeedbackMessage.getText().toString()
                            + "\n\n" + getString(R.string.feedback_dont_remove) + "\n\n"
                            + createMerpVersionInfo(getActivity()) + "\n"
                            + createOdooVersionInfo() + "\n\n"
                            + createLicenseInfo() + "\n"
                            + DeviceUtil.getDeviceInfo(getActivity())
                            + "\n" + DeviceUtil.getIdentifierInfo(getActivity()));

            // If no activity handles the intent, startActivity throws and the catch shows a toast
            // instead. The back press that closes this screen runs only after a successful launch.
            this.startActivity(emailIntent);
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.toast_mail, Toast.LENGTH_LONG).show();
        }
    }

    private void requestRecordingPermission() {
        permissionRequester.request();
    }

    private void ensureNotificationPermissionThenStart(int resultCode, Intent data) {
        pendingResultCode = resultCode;
        pendingResultData = data;

        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions start
        // recording directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int notif = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS);
            if (notif != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                return;
            }
        }
        startRecordingWithPending();
    }

    private void startRecordingWithPending() {
        // Guards against a second start, since the grant is cleared once it has been handed to the
        // service.
        if (pendingResultData == null) return;

        registerRecordingResultReceiver();

        // Each recording gets a fresh random id, passed to the service with the message text as it
        // stands now.
        String uuid = UUID.randomUUID().toString();
        String feedbackText = mFeedbackMessage.getText().toString();

        ReportRecordingService.start(
                requireContext(),
                uuid,
                pendingResultCode,
                pendingResultData,
                feedbackText
        );
        pendingResultData = null;
    }

    private void onMediaProjectionPermissionDenied() {
        // The switch is non-null here because permission is only requested when isRecordingOptIn
        // found it checked.
        recordScreenSwitch.setChecked(false);
    }

    private boolean isRecordingOptIn() {
        return recordScreenSwitch != null && recordScreenSwitch.isChecked();
    }

    private static String createOdooVersionInfo() {
        ErpVersionInfo info = ErpService.getInstance().getVersionInfoSilent();
        // Formats as "Odoo version: <apiVersion>@<prettyName>".
        return "Odoo version: " + info.getApiVersion() + "@" + info.getPrettyName();
    }

    private String createLicenseInfo() {
        String licenseId = ErpPreference.getLicenseId(requireContext());
        String customerId = ErpPreference.getCustomerId(requireContext());
        // If either id is empty the email omits the license block entirely.
        if (licenseId.isEmpty() || customerId.isEmpty()) {
            return "";
        }
        return "Customer ID:" + customerId + "\nLicense ID:" + licenseId + "\n";
    }

    private static String createMerpVersionInfo(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            // Looks up a fixed package name, not the running context's package. On
            // NameNotFoundException it logs the error and returns a message that goes into the
            // email body instead.
            PackageInfo info = manager.getPackageInfo("com.bririzo.merp.warehouse.lifetime", 0);
            return "mERP: com.bririzo.merp.warehouse.lifetime@" + info.versionName + "(" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            AnalyticsUtil.shared()
                    .logError("Unable to get app version.", e);
            return "Unable to fetch version info: " + e.getMessage();
        }
    }

    private boolean isDataCollectionEnabled() {
        // An unset analytics preference counts as disabled, which hides the record section.
        return PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean(AnalyticsUtil.getUseAnalyticsKey(), false);
    }

    public boolean shouldShowRecordScreenSection() {
        return shouldShowRecordScreenSection(isDataCollectionEnabled());
    }

    /**
     * Example: BUG, logged in, collection on gives true; FEEDBACK with the other two on gives
     * false.
     */
    public boolean shouldShowRecordScreenSection(boolean dataCollectionEnabled) {
        return feedbackType == FeedBackType.BUG && isLoggedIn && dataCollectionEnabled;
    }

    public int submitButtonLabelRes(boolean recordingOptIn) {
        return recordingOptIn ? R.string.start_recording_and_report : R.string.send_report;
    }

    public boolean shouldEnableSubmit(boolean recordingOptIn, String message) {
        // Recording opt-in alone enables submit; otherwise the message must be non-empty per
        // ValueHelper.isEmpty.
        return recordingOptIn || !ValueHelper.isEmpty(message);
    }

    /**
     * Changes only the stored value; a view already built keeps its record section state and
     * button label.
     */
    public void setFeedbackType(FeedBackType feedbackType) {
        this.feedbackType = feedbackType;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.isLoggedIn = loggedIn;
    }
}
