/*
 * Supplies the settings screen headers from the full mERP headers XML resource, and overrides
 * nothing else.
 */
package com.bririzo.merp.ui.settings;

import android.preference.PreferenceActivity;

import com.bririzo.merp.R;

import java.util.List;

public class SettingsActivityFullMerp extends SettingsActivity {

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.settings_headers_full_merp, target);
    }
}
