package com.bririzo.merp.ui.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.client.ClientAction;
import com.bririzo.merp.remote.dto.response.model.ErpAction;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.action.fragments.ActionFragment;
import com.bririzo.merp.ui.action.fragments.ClientFragment;
import com.bririzo.merp.ui.util.BackListenerFragment;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.search.SearchViewBuilder;

import java.io.Serializable;

/**
 * Screen of an action opened outside the home screens: a client action in a
 * {@link ClientFragment}, or a window action in an {@link ActionFragment}, held in
 * {@link ActionFragment#CONTENT_ID}. Back presses and activity results go to that fragment.
 */
public class ClientActionActivity extends ErpBaseUserActivity {

    private static final String EXTRA_ACTION = "ClientActionActivity.EXTRA_ACTION";
    private static final String EXTRA_FILTER = "ClientActionActivity.EXTRA_FILTER";
    private static final String EXTRA_VIEW_TYPE = "ClientActionActivity.EXTRA_VIEW_TYPE";
    private static final String EXTRA_ACTIVE_ID = "ClientActionActivity.EXTRA_ACTIVE_ID";
    private static final String TAG_BACK_LISTENER =
            "com.bririzo.merp.ui.util.BackListenerFragment#TAG_BACK_LISTENER";
    /**
     * Request codes above this come from the activity result registry, which delivers them itself.
     */
    private static final int MAX_OWN_REQUEST_CODE = 0xffff;

    /**
     * Intent of the screen of a client action.
     *
     * @param filter filter to apply to the action's content; may be null
     */
    public static Intent createIntent(Context context, ClientAction action,
                                      SearchViewBuilder.FilterGroup filter) {
        Intent intent = new Intent(context, ClientActionActivity.class);
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_FILTER, filter);
        return intent;
    }

    /**
     * Intent of the screen of a window action.
     *
     * @param viewType the view to show first; null for the action's default
     * @param activeId the record the form view shows; may be null
     */
    public static Intent createIntent(Context context, ErpAction action, ViewType viewType,
                                      ErpId activeId) {
        Intent intent = new Intent(context, ClientActionActivity.class);
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_VIEW_TYPE, viewType);
        intent.putExtra(EXTRA_ACTIVE_ID, activeId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setMainTheme(true);
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_client_action);
        setDisplayHomeEnabled(true);

        Serializable action = getIntent().getSerializableExtra(EXTRA_ACTION);
        if (action instanceof ClientAction) {
            setActionBarTitle(((ClientAction) action).getName());
        } else if (action instanceof ErpAction) {
            setActionBarTitle(((ErpAction) action).getName());
        }
        if (savedInstanceState == null) {
            Fragment fragment = createFragment(action);
            if (fragment == null) {
                finish();
                return;
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(ActionFragment.CONTENT_ID, fragment, TAG_BACK_LISTENER)
                    .commit();
        }
    }

    private Fragment createFragment(Serializable action) {
        SearchViewBuilder.FilterGroup filter =
                (SearchViewBuilder.FilterGroup) getIntent().getSerializableExtra(EXTRA_FILTER);
        if (action instanceof ClientAction) {
            return ClientFragment.newInstance((ClientAction) action, filter);
        }
        if (action instanceof ErpAction) {
            ViewType viewType = (ViewType) getIntent().getSerializableExtra(EXTRA_VIEW_TYPE);
            ErpId activeId = (ErpId) getIntent().getSerializableExtra(EXTRA_ACTIVE_ID);
            return ActionFragment.newInstance((ErpAction) action, viewType, activeId, false, filter);
        }
        return null;
    }

    private Fragment getContentFragment() {
        return getSupportFragmentManager().findFragmentById(ActionFragment.CONTENT_ID);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getContentFragment();
        if (fragment instanceof BackListenerFragment
                && ((BackListenerFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode < 0 || requestCode > MAX_OWN_REQUEST_CODE) {
            return;
        }
        Fragment fragment = getContentFragment();
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
