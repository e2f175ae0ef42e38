/*
 * Hosts the sync settings screen: it inflates the layout, shows the home arrow, and places a
 * SyncFragment in the content container on first creation only.
 */
package com.bririzo.merp.ui.contacts;

import android.os.Bundle;
import android.view.MenuItem;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.contacts.fragments.SyncFragment;

public class ErpSyncActivity extends ErpBaseUserActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setMainTheme(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_activity);
        setDisplayHomeEnabled(true);
        // After recreation the fragment manager restores the existing fragment, so adding it again
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.id_sync_content, new SyncFragment())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
