/*
 * Warehouse operations screen that holds an EMDK handle only while in the foreground. It creates a
 * fresh handle on each resume, destroys it on pause and on destroy, and hides the scan menu item.
 */
package com.bririzo.merp.ui.warehouse;

import android.view.Menu;
import android.view.MenuItem;

import com.bririzo.merp.R;
import com.bririzo.merp.emdk.MerpEMDKHandle;

public class WarehouseOperationsEMDKActivity extends WarehouseOperationsActivity {
    private MerpEMDKHandle mEMDKHandle;
    @Override
    public void onPause() {
        super.onPause();
        if (mEMDKHandle != null){
            mEMDKHandle.destroy();
            // Clearing the field keeps onDestroy from destroying a handle that onPause has already
            // released.
            mEMDKHandle = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mEMDKHandle != null){
            mEMDKHandle.destroy();
            mEMDKHandle = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any handle still left is destroyed before a new one replaces it, so no more than one
        // handle is live.
        if (mEMDKHandle != null){
            mEMDKHandle.destroy();
        }
        mEMDKHandle = new MerpEMDKHandle();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean prepared = super.onPrepareOptionsMenu(menu);
        // The loop runs on every menu preparation, so the scan item stays hidden even after the
        // parent re-prepares the menu.
        for (int index = 0; index < menu.size(); index++){
            MenuItem item = menu.getItem(index);
            if (item.getItemId() == R.id.id_menu_scan)
                item.setVisible(false);
        }
        return prepared;
    }
}
