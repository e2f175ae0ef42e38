package com.bririzo.merp.enterprise.edd;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.bririzo.merp.BuildConfig;
import com.bririzo.merp.R;
import com.bririzo.merp.enterprise.DeviceUtil;
import com.bririzo.merp.enterprise.IPolicyManager;
import com.bririzo.merp.enterprise.PolicyManager;
import com.bririzo.merp.enterprise.VentorLicensePreference;
import com.bririzo.merp.enterprise.edd.response.ActivateLicense;
import com.bririzo.merp.enterprise.edd.response.CheckVersion;
import com.bririzo.merp.util.ErpPreference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Licence-key scheme: the licence server activates, checks and releases a licence key for this
 * device (the device identifier is sent as the site url). A licence counts as activated only after
 * the server answered "valid" for the stored key, and only until the expiry date it gave.
 */
public class EddLicensingManager implements IPolicyManager {
    private static final String TAG = "mERP";
    private static final String STATUS_VALID = "valid";
    private static final String STATUS_DEACTIVATED = "deactivated";
    private static final String EXPIRES_LIFETIME = "lifetime";
    private static final String EXPIRE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private Context mContext;

    /**
     * Licence-server answer to an activate, check or deactivate call.
     */
    public interface VentorAppServiceListener {
        void success(ActivateLicense response);

        void fail(String message);
    }

    /**
     * Licence-server answer to a version request.
     */
    public interface CheckVersionListener {
        void success(CheckVersion response);

        void fail(String message);
    }

    /**
     * Outcome of looking up this app's product id on the licence server.
     */
    public interface ProductIdListener {
        void success();

        void fail(String message);
    }

    /**
     * Keeps the application context. When a licence key is stored, it is checked again with the
     * licence server in the background and the stored status follows the answer.
     */
    @Override
    public void init(Context context) {
        if (context == null) {
            return;
        }
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final String license = VentorLicensePreference.getLicense(mContext);
        if (license.isEmpty()) {
            return;
        }
        withProductId(new ProductIdListener() {
            @Override
            public void success() {
                VentorAppService.shared().checkSubscriptionStatus(getDeviceIdentifier(), license,
                        new VentorAppServiceListener() {
                            @Override
                            public void success(ActivateLicense response) {
                                storeLicenseState(mContext, license, response);
                            }

                            @Override
                            public void fail(String message) {
                                // No answer: the stored state stays as it is.
                                Log.w(TAG, "Licence check failed: " + message);
                            }
                        });
            }

            @Override
            public void fail(String message) {
                Log.w(TAG, "Licence check skipped: " + message);
            }
        });
    }

    @Override
    public boolean isSubscriptionActivated() {
        if (mContext == null) {
            return false;
        }
        return !VentorLicensePreference.getLicense(mContext).isEmpty()
                && STATUS_VALID.equals(VentorLicensePreference.getLicenseStatus(mContext))
                && !isExpired(VentorLicensePreference.getExpireDate(mContext));
    }

    @Override
    public void deactivateSubscription(final PolicyManager.PolicyOperationListener listener) {
        if (mContext == null) {
            listener.fail("");
            return;
        }
        String license = VentorLicensePreference.getLicense(mContext);
        if (license.isEmpty()) {
            listener.fail(mContext.getString(R.string.toast_no_license_stored));
            return;
        }
        VentorAppService.shared().deactivateLicense(getDeviceIdentifier(), license, new VentorAppServiceListener() {
            @Override
            public void success(ActivateLicense response) {
                if (response.isSuccess() && STATUS_DEACTIVATED.equals(response.getLicense())) {
                    VentorLicensePreference.resetLicense(mContext);
                    listener.success();
                } else {
                    listener.fail(describeRefusal(mContext, response));
                }
            }

            @Override
            public void fail(String message) {
                listener.fail(message);
            }
        });
    }

    /**
     * Has the licence server activate this key for this device. The key is stored only when the
     * server answers that the licence is valid.
     */
    public void activateSubscription(final String licenseKey, final PolicyManager.PolicyOperationListener listener) {
        if (mContext == null) {
            listener.fail("");
            return;
        }
        withProductId(new ProductIdListener() {
            @Override
            public void success() {
                VentorAppService.shared().activateLicense(getDeviceIdentifier(), licenseKey, new VentorAppServiceListener() {
                    @Override
                    public void success(ActivateLicense response) {
                        if (storeLicenseState(mContext, licenseKey, response)) {
                            listener.success();
                        } else {
                            listener.fail(describeRefusal(mContext, response));
                        }
                    }

                    @Override
                    public void fail(String message) {
                        listener.fail(message);
                    }
                });
            }

            @Override
            public void fail(String message) {
                listener.fail(message);
            }
        });
    }

    /**
     * Asks the licence server for the latest version. A newer version with a download link goes to
     * onSuccess followed by finish(false); no newer version gives finish(true); a failed request
     * shows its message and gives finish(false).
     */
    public void getVersion(final VentorAppService.UpdateListener listener) {
        if (mContext == null) {
            listener.finish(false);
            return;
        }
        withProductId(new ProductIdListener() {
            @Override
            public void success() {
                VentorAppService.shared().getVersion(getDeviceIdentifier(), VentorLicensePreference.getLicense(mContext),
                        new CheckVersionListener() {
                            @Override
                            public void success(CheckVersion response) {
                                if (isNewer(response.getNewVersion(), BuildConfig.VERSION_NAME)
                                        && response.getDownloadLink() != null
                                        && !response.getDownloadLink().isEmpty()) {
                                    listener.onSuccess(response);
                                    listener.finish(false);
                                } else {
                                    listener.finish(true);
                                }
                            }

                            @Override
                            public void fail(String message) {
                                showFailure(message);
                                listener.finish(false);
                            }
                        });
            }

            @Override
            public void fail(String message) {
                showFailure(message);
                listener.finish(false);
            }
        });
    }

    @Override
    public String getDeviceIdentifier() {
        if (mContext == null) {
            return null;
        }
        return DeviceUtil.generateDeviceId(mContext);
    }

    /**
     * Stores the outcome of a licence-server answer for the given key: a valid licence stores the
     * key, status, expiry and the customer and licence ids; any other answer clears the stored
     * licence.
     *
     * @return true when the server confirmed the licence as valid
     */
    public static boolean storeLicenseState(Context context, String licenseKey, ActivateLicense response) {
        if (response != null && response.isSuccess() && STATUS_VALID.equals(response.getLicense())) {
            VentorLicensePreference.setLicense(context, licenseKey);
            VentorLicensePreference.setLicenseStatus(context, response.getLicense());
            VentorLicensePreference.setExpireDate(context, response.getExpires() != null ? response.getExpires() : "");
            if (response.getCustomerId() != null) {
                ErpPreference.setCustomerId(context, response.getCustomerId());
            }
            if (response.getLicenseId() != null) {
                ErpPreference.setLicenseId(context, response.getLicenseId());
            }
            return true;
        }
        VentorLicensePreference.resetLicense(context);
        return false;
    }

    /**
     * The server's reason for refusing, or a general message naming the licence status.
     */
    public static String describeRefusal(Context context, ActivateLicense response) {
        if (response.getMessage() != null && !response.getMessage().isEmpty()) {
            return response.getMessage();
        }
        String reason = response.getError();
        if (reason == null || reason.isEmpty()) {
            reason = response.getLicense();
        }
        if (reason == null || reason.isEmpty()) {
            return context.getString(R.string.message_failed_to_load);
        }
        return context.getString(R.string.toast_license_refused_format, reason);
    }

    /**
     * Runs the listener once the licence server's product id of this app is known, looking it up
     * first when it is not stored.
     */
    private void withProductId(ProductIdListener listener) {
        if (VentorLicensePreference.getProductId(mContext) > 0) {
            listener.success();
        } else {
            VentorAppService.shared().getAllProduct(listener);
        }
    }

    private void showFailure(String message) {
        Log.w(TAG, "Licence server request failed: " + message);
        if (message != null && !message.isEmpty()) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty or unreadable expiry date counts as expired; "lifetime" never expires.
     */
    private static boolean isExpired(String expireDate) {
        if (expireDate == null || expireDate.isEmpty()) {
            return true;
        }
        if (EXPIRES_LIFETIME.equalsIgnoreCase(expireDate)) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat(EXPIRE_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = format.parse(expireDate);
            return date == null || date.before(new Date());
        } catch (ParseException e) {
            return true;
        }
    }

    /**
     * Compares dotted version numbers part by part ("3.2.0" is newer than "3.1.6"). Non-numeric
     * parts count as 0.
     */
    static boolean isNewer(String candidate, String current) {
        if (candidate == null || candidate.isEmpty()) {
            return false;
        }
        String[] a = candidate.trim().split("\\.");
        String[] b = current.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int left = i < a.length ? parsePart(a[i]) : 0;
            int right = i < b.length ? parsePart(b[i]) : 0;
            if (left != right) {
                return left > right;
            }
        }
        return false;
    }

    private static int parsePart(String part) {
        StringBuilder digits = new StringBuilder();
        for (char c : part.toCharArray()) {
            if (!Character.isDigit(c)) {
                break;
            }
            digits.append(c);
        }
        try {
            return digits.length() == 0 ? 0 : Integer.parseInt(digits.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
