package com.bririzo.merp.ui.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.bririzo.merp.R;
import com.bririzo.merp.util.ErpPreference;

import java.util.List;

/**
 * Settings of the warehouse home: the same screens as {@link SettingsActivity} (analytics consent,
 * notifications, password management, licence manager, app update), where the password screen
 * also holds the automatic logout options that the lock manager reads: after the device is locked,
 * after leaving the app, and after a time without use.
 */
public class NewSettingsActivity extends SettingsActivity {

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return WarehouseSecureSettingsFragment.class.getName().equals(fragmentName)
                || super.isValidFragment(fragmentName);
    }

    /**
     * The base headers, with the password screen replaced by the one holding the logout options.
     */
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        super.onBuildHeaders(target);
        for (PreferenceActivity.Header header : target) {
            if (SecureSettingsFragment.class.getName().equals(header.fragment)) {
                header.fragment = WarehouseSecureSettingsFragment.class.getName();
            }
        }
    }

    /**
     * Mandatory password plus the automatic logout options. The two switches store their
     * booleans themselves; the inactivity timer is kept in milliseconds as a long (0 = off), so
     * its list is written through {@link ErpPreference#setInactivityTimer}.
     */
    public static class WarehouseSecureSettingsFragment extends SecureSettingsFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_lock);

            final ListPreference timer = (ListPreference) findPreference(ErpPreference.INACTIVITY_TIMER);
            Long stored = ErpPreference.getInactivityTimer(getActivity());
            showTimer(timer, String.valueOf(stored == null ? 0L : stored));

            timer.setOnPreferenceChangeListener((preference, newValue) -> {
                long millis;
                try {
                    millis = Long.parseLong(String.valueOf(newValue));
                } catch (NumberFormatException e) {
                    return false;
                }
                ErpPreference.setInactivityTimer(getActivity(), millis);
                showTimer(timer, String.valueOf(millis));
                return false;
            });
        }

        /**
         * Selects the stored value in the list and shows its label as the summary. A value that
         * is not in the list is shown in minutes.
         */
        private void showTimer(ListPreference timer, String millis) {
            int index = timer.findIndexOfValue(millis);
            if (index >= 0) {
                timer.setValueIndex(index);
                timer.setSummary(timer.getEntries()[index]);
            } else {
                timer.setSummary(getString(R.string.settings_timer_logout_minutes,
                        Long.parseLong(millis) / 60000L));
            }
        }
    }
}
