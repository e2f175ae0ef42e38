/*
 * Hosts the dashboard screen. It applies the main theme before the base onCreate and inflates the
 * layout. On a fresh start it puts one dashboard fragment into the content container: the V6
 * fragment when the server reports API 6.x, otherwise the standard one.
 */
package com.bririzo.merp.ui.dashboard;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.dto.response.model.ErpVersionInfo;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.dashboard.fragments.DashBoardFragment;
import com.bririzo.merp.ui.dashboard.fragments.V6DashboardFragment;

public class DashBoardActivity extends ErpBaseUserActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

        setMainTheme(true);
        super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_dashboard);
		
		// Only on a fresh start: after recreation the fragment manager restores the fragment added
		// before, so adding here again would stack a second copy in the container.
		if (savedInstanceState == null) {

            Fragment contentFragment;

            ErpVersionInfo.ErpApiVersion version = ErpService.getInstance().getVersionInfo().getApiVersion();

            if(version == ErpVersionInfo.ErpApiVersion.API_V_6_X) {
                contentFragment = new V6DashboardFragment();
            } else {
                contentFragment = new DashBoardFragment();
            }

            getSupportFragmentManager()
                .beginTransaction()
                    .add(R.id.id_dashboard_content, contentFragment)
                .commitAllowingStateLoss();
		}
	}

}
