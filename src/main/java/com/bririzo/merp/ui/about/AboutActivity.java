package com.bririzo.merp.ui.about;

import android.os.Bundle;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.about.fragments.AboutMainFragment;

/**
 * The about screen: version, server and company, licence, device and build information, shown by
 * {@link AboutMainFragment}. Opened from the home screens without extras.
 */
public class AboutActivity extends ErpBaseUserActivity {

    private static final String TAG_ABOUT = "AboutActivity.TAG_ABOUT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            // No session: the login screen was opened instead.
            return;
        }
        setContentView(R.layout.activity_about);
        setTitle(R.string.about_screen_title);
        setDisplayHomeEnabled(true);

        if (getSupportFragmentManager().findFragmentByTag(TAG_ABOUT) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.about_content, new AboutMainFragment(), TAG_ABOUT)
                    .commit();
        }
    }
}
