/*
 * Screen opened from a deeplink that reads a code from the link's query string and shows it. The
 * activation button is enabled only when the intent carries a data URI. Pressing the button just
 * shows a "not yet implemented" toast.
 */
package com.bririzo.merp.ui.activation;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.ErpBaseActivity;

/**
 * Activity used for activating license from the deeplink
 */

public class DeeplinkActivationActivity extends ErpBaseActivity {

    /**
     * Query parameter name looked up on the incoming URI.
     */
    public static final String QUERY_PARAMETER_CODE = "code";

    private TextView mCodeView;
    private Button mActivateLicenseBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_deeplink_activation);

        mCodeView = (TextView) findViewById(R.id.code_view);
        mActivateLicenseBtn = (Button) findViewById(R.id.btn_activate_license);
        // The click handler only shows a toast and does not activate anything.
        mActivateLicenseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(DeeplinkActivationActivity.this,
                        R.string.toast_not_yet_implemented,
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Runs after both views are found, because initData writes to them.
        initData();
    }

    private void initData() {
        Uri data = getIntent().getData();

        // When the URI is present, the button is enabled even if the code parameter is absent; in
        // that case getQueryParameter gives null and the text view is left empty.
        if (data != null) {
            String code = data.getQueryParameter(QUERY_PARAMETER_CODE);

            mCodeView.setText(code);
            mActivateLicenseBtn.setEnabled(true);
            return;
        }

        mActivateLicenseBtn.setEnabled(false);
    }
}
