package com.bririzo.merp.enterprise;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.bririzo.merp.R;
import com.bririzo.merp.enterprise.edd.EddLicensingManager;

/**
 * Licensing policy of this build (licence key checked by the licence server). It makes the
 * manager that talks to the licence server and opens the screen where a licence is bought or
 * entered.
 */
public class PolicyManager {

    /**
     * Outcome of a licence operation.
     */
    public interface PolicyOperationListener {
        void success();

        void fail(String message);
    }

    /**
     * A new, not yet initialised manager on every call.
     */
    public IPolicyManager createManager() {
        return new EddLicensingManager();
    }

    /**
     * Asks for the purchased licence key and has the licence server activate it for this device.
     * The outcome is shown as a toast; nothing is stored unless the server confirms the licence.
     */
    public void showBillingScreen(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final EditText keyInput = new EditText(activity);
        keyInput.setSingleLine(true);
        keyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        keyInput.setHint(R.string.billing_license_key_hint);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.billing_license_key_title)
                .setView(keyInput)
                .setPositiveButton(R.string.billing_activate_license, (dialog, which) -> {
                    String key = keyInput.getText().toString().trim();
                    if (key.isEmpty()) {
                        Toast.makeText(activity, R.string.toast_license_key_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    activate(activity, key);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void activate(final Activity activity, String key) {
        EddLicensingManager manager = new EddLicensingManager();
        manager.init(activity);
        manager.activateSubscription(key, new PolicyOperationListener() {
            @Override
            public void success() {
                Toast.makeText(activity, R.string.toast_license_activated, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void fail(String message) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
