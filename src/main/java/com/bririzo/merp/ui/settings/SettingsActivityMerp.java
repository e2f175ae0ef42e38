/*
 * Builds the settings header list from the mERP headers XML resource; everything else comes from
 * SettingsActivity.
 */
package com.bririzo.merp.ui.settings;

import android.preference.PreferenceActivity;

import com.bririzo.merp.R;

import java.util.List;

public class SettingsActivityMerp extends SettingsActivity {

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.settings_headers_merp, target);
    }
}
