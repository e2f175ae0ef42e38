/*
 * Shows one record as a form by hosting a FormViewFragment in the form_content container. The
 * fragment is built from the model id, resource model, form builder, action info and read-only
 * flag that newInstance packs into the launching intent's extras, and the private getters read
 * those extras back on each call. The fragment is created on a fresh start and again whenever the
 * refresh receiver fires; that receiver is registered in onStart and unregistered in onStop. Back
 * and Up give the fragment the first chance to consume the event. A create-model result opens a
 * new instance of this screen for the newly created record.
 */
package com.bririzo.merp.ui.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.action.fragments.impl.FormViewFragment;
import com.bririzo.merp.ui.util.BackListenerFragment;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.Config;

import java.io.Serializable;
import java.util.HashMap;

public class ViewModelActivity extends ErpBaseUserActivity {

    private static final String EXTRA_MODEL_ID = "EXTRA_MODEL_ID";
    private static final String EXTRA_RESOURCE_MODEL = "EXTRA_RESOURCE_MODEL";
    private static final String EXTRA_BUILDER = "EXTRA_BUILDER";
    public static final String EXTRA_ACTION_INFO = "EXTRA_ACTION_INFO";
    public static final String EXTRA_ACTION_READ_ONLY = "EXTRA_ACTION_READ_ONLY";
    private static final String EXTRA_BACK_TO_HOME = "ViewModelActivity.EXTRA_BACK_TO_HOME";

    private BroadcastReceiver mRefreshReceiver;

    private BaseAction mActionInfo;

    /**
     * Puts every argument into one Bundle, under the same keys the private getters later read
     * back.
     */
    public static Intent newInstance(Context context, ErpId modelId, String resourceModel, FormViewBuilder builder,
                                     boolean backToHome, BaseAction action, boolean isReadOnly){
        Intent intent = new Intent(context, ViewModelActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_MODEL_ID, modelId);
        bundle.putString(EXTRA_RESOURCE_MODEL, resourceModel);
        bundle.putSerializable(EXTRA_BUILDER, builder);
        bundle.putBoolean(EXTRA_BACK_TO_HOME, backToHome);
        bundle.putSerializable(EXTRA_ACTION_INFO, action);
        bundle.putBoolean(EXTRA_ACTION_READ_ONLY, isReadOnly);

        intent.putExtras(bundle);

        return intent;
    }

    /**
     * Casts the action extra once and caches it in mActionInfo. A null extra is not cached, so it
     * is looked up again on each call.
     */
    private BaseAction getActionInfo(){
        if(mActionInfo == null){
            Serializable action = getIntent().getExtras().getSerializable(EXTRA_ACTION_INFO);
            mActionInfo = (BaseAction) action;
        }
        return mActionInfo;
    }

    private boolean isReadOnly(){
        return getIntent().getExtras().getBoolean(EXTRA_ACTION_READ_ONLY);
    }

    private ErpId getModelId(){
        return (ErpId) getIntent().getExtras().getSerializable(EXTRA_MODEL_ID);
    }

    private String getResourceModel(){
        return getIntent().getExtras().getString(EXTRA_RESOURCE_MODEL);
    }

    private FormViewBuilder getBuilder(){
        return (FormViewBuilder) getIntent().getExtras().getSerializable(EXTRA_BUILDER);
    }

    private boolean isBackToHome(){
        // Unlike the other getters, this reads straight from the intent with a false default, so
        // it still answers when no extras were supplied.
        return getIntent().getBooleanExtra(EXTRA_BACK_TO_HOME, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, ahead of any view inflation.
        setMainTheme(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_view);
        setDisplayHomeEnabled(true);

        // The fragment is built only on a fresh start. A recreated activity keeps the fragment
        // that the fragment manager restores.
        if(savedInstanceState == null){
            reloadUI();
        }
    }

    private void reloadUI(){
        FormViewFragment fragment = FormViewFragment.newInstance(getModelId(), getResourceModel(), getBuilder(), getActionInfo(), true, isReadOnly());
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.form_content, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        // The fragment in the container is consulted first, and returning true from its listener
        // ends handling here.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.form_content);
        if(fragment != null && fragment instanceof BackListenerFragment){
            if(((BackListenerFragment) fragment).onBackPressed()){
                // fragment handled back button
                return;
            }
        }
        // While a FormViewFragment fills the container, back simply finishes. The backToHome flag
        // only matters when another fragment type, or none, is present.
        if(fragment != null && fragment instanceof FormViewFragment){
            // just back to parent activity
            finish();
        } else if(isBackToHome()){
            // just back to home activity
            startActivity(new Intent(this, Config.HOME_ACTIVITY));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes through the same back logic as the hardware back key.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Create-model results are handled here whatever their result code. Every other result is
        // forwarded to the fragment currently in form_content, if there is one.
        if(requestCode == EditModelActivity.REQUEST_CODE_CREATE_MODEL) {
            displayNewRecord(data);
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.form_content);
            if(fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    protected void displayNewRecord(Intent data){
        if(data == null){
            return;
        }

        final String resourceModel = getResourceModel();
        // The new id comes from a literal key, and a missing id opens nothing.
        final ErpId newId = (ErpId) data.getSerializableExtra("EditModelActivity.EXTRA_NEW_MODEL_ID");
        if(newId != null){
            final ViewModelActivity activity = this;
            // Loads the form definition for the same resource model, then builds a fresh
            // FormViewBuilder from that dataset. It launches this screen for the new id with
            // backToHome false, reusing this screen's action and read-only flag.
            CacheDataHelper.getInstance().loadDatasetDefinition(
                    this, resourceModel, null, ViewType.FORM.getName(), null, new CacheDataHelper.DatasetLoadListener() {
                @Override
                public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> fieldsMap) {
                    FormViewBuilder builder = FormViewBuilder.builderFromTemplate(dataset);

                    // display the new record
                    Context ctx = activity;
                    ctx.startActivity(newInstance(ctx, newId, resourceModel, builder, false,
                            getActionInfo(), isReadOnly()));
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is created on each start and stored, so onStop unregisters that same
        // instance.
        BroadcastUtil.registerRefreshReceiver(this, mRefreshReceiver = createRefreshReceiver());
    }

    @Override
    public void onStop() {
        super.onStop();
        BroadcastUtil.unRegisterReceiver(this, mRefreshReceiver);
    }

    private BroadcastReceiver createRefreshReceiver(){
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each refresh broadcast rebuilds the fragment from the original intent extras,
                // replacing the current one.
                reloadUI();
            }
        };
    }
}
