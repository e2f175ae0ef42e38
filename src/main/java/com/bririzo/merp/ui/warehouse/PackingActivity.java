package com.bririzo.merp.ui.warehouse;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.util.NewBaseFragment;
import com.bririzo.merp.ui.util.ScannerActivity;
import com.bririzo.merp.ui.warehouse.framents.PackingFragment;

/**
 * Package management: hosts {@link PackingFragment} (search for transfers, then pack the lines of
 * one) and hands it the scanned codes.
 */
public class PackingActivity extends ScannerActivity {

    private boolean mNeedToClearScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.WarehouseTransferTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packing);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setDisplayHomeEnabled(true);
        toolbar.setTitle(R.string.title_package_management);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.id_content, new PackingFragment())
                    .commit();
        }
    }

    @Override
    public void onScan(String scanResult) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.id_content);
        if (fragment instanceof NewBaseFragment && fragment.isAdded()) {
            ((NewBaseFragment) fragment).onScan(scanResult);
        }
    }

    @Override
    public String getAnalyticsScreenKey() {
        return "Packing_Process";
    }

    /**
     * @return true when the search screen must forget its transfers the next time it shows
     * (set after a transfer was validated)
     */
    public boolean isNeedToClearScreen() {
        return mNeedToClearScreen;
    }

    public void setNeedToClearScreen(boolean needToClearScreen) {
        mNeedToClearScreen = needToClearScreen;
    }
}
