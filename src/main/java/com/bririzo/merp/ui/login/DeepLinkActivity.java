/*
 * Opens the screen a link points at. It rewrites the link's fragment into query parameters, checks
 * the link's host against the configured server, then either opens a form for the named model and
 * id or runs the named menu action. The work starts straight from onCreate. The asynchronous
 * branches close the activity from their callbacks, once the next screen has started or the home
 * screen has been shown after a failure.
 */
package com.bririzo.merp.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.ui.ErpBaseActivity;
import com.bririzo.merp.ui.action.ViewModelActivity;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.ui.util.form.FormViewBuilder;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.Config;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.HashMap;
import java.util.Set;

public class DeepLinkActivity extends ErpBaseActivity {

    private static final String EXTRA_URL = "DeepLinkActivity.EXTRA_URL";

    /**
     * The link travels as a string extra and getDeepLink parses it back, so both methods must use
     * the same key.
     */
    public static Intent newInstance(Context context, Uri deeplink) {
        Intent intent = new Intent(context, DeepLinkActivity.class);
        intent.putExtra(EXTRA_URL, deeplink.toString());
        return intent;
    }

    public Uri getDeepLink() {
        return Uri.parse(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Overriding onCreate. Process as soon as possible
        super.onCreate(savedInstanceState);
        processDeepLink();
    }

    private void processDeepLink() {
        Uri uri = getDeepLink();
        if(uri == null){
            Log.d("mERP", "Empty DeepLink. No way to process it");
            return;
        }
        //Turn the fragment part of the link into query parameters
        String rewritten = uri.toString().replaceAll("/#", "/?");
        // The first "#" starts the query only when no "?" exists yet; for example
        // /web#id=5&model=m becomes /web?id=5&model=m.
        if (!rewritten.contains("?")) {
            rewritten = rewritten.replaceFirst("#", "?");
        }
        // Any "#" still left separates parameters, so /web?db=d#id=5 becomes /web?db=d&id=5 and
        // both db and id can be read below.
        uri = Uri.parse(rewritten.replaceAll("#", "&"));
        Log.d("mERP", "Handled and processed uri: " + uri);

        String host = uri.getHost();
        String viewType = uri.getQueryParameter("view_type");
        String db = uri.getQueryParameter("db");
        String type = uri.getQueryParameter("type");
        String model = uri.getQueryParameter("model");
        final String idString = uri.getQueryParameter("id");

        String actionString = uri.getQueryParameter("action");
        String actionContext = uri.getQueryParameter("active_id");
        // A non-numeric active_id leaves actionId null.
        Long actionId = null;
        if (actionContext != null) {
            try {
                actionId = Long.parseLong(actionContext);
            } catch (NumberFormatException e) {
                actionId = null;
            }
        }

        Log.d("mERP", "Processing deeplink for host: " + host);
        // Every parameter is logged by name and value, which shows how the rewriting split the
        // link.
        Set<String> queryParams = uri.getQueryParameterNames();
        for(String key : queryParams){
            Log.d("mERP", key + ": " + uri.getQueryParameter(key));
        }

        //Passing state to callback
        final ErpId id = ErpId.erpIdWithData(idString);

        // These copies are kept for the anonymous listeners below, which run after processDeepLink
        // has returned.
        final String modelName = model;
        final Context context = this;

        String mainUrl = ErpPreference.getServerUrl(this);
        // A link with no host cannot be checked against the server, so it falls to the invalid-URL
        // branch at the end.
        if(!ValueHelper.isEmpty(host)) {
            try {
                // Only the host is compared, not the scheme or port; a link for any other host
                // sends the user home with a toast naming that host.
                if (!host.equals(Uri.parse(mainUrl).getHost())) {
                    Toast.makeText(
                            this,
                            getString(R.string.toast_deeplink_another_server, host),
                            Toast.LENGTH_LONG).show();
                    startActivity(new Intent(this, Config.HOME_ACTIVITY));
                    finish();
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.toast_invalid_url, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // With no action parameter the link names a record: the model's form definition is
            // loaded first and the record with the parsed id is then opened from it.
            if(ValueHelper.isEmpty(actionString)) {
                CacheDataHelper.getInstance(). loadDatasetDefinition(
                        this, modelName, null, ViewType.FORM.getName(), null, new CacheDataHelper.DatasetLoadListener() {
                            @Override
                            public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> fields) {
                                FormViewBuilder formViewBuilder = FormViewBuilder.builderFromTemplate(dataset);
                                startActivity(ViewModelActivity.newInstance(
                                        (Activity) context, id, modelName, formViewBuilder, true, null, false));
                                finish();
                            }

                            @Override
                            public void failedToLoad() {
                                startActivity(new Intent((Activity) context, Config.HOME_ACTIVITY));
                                finish();
                            }
                        });
            } else {
                // With an action parameter, the action id and record id go to LoadHelper, which
                // runs the menu action; success only closes this activity, while failure sends the
                // user home.
                LoadHelper.callMenuAction(this, ErpId.erpIdWithData(actionString), id,
                        new LoadHelper.ActionLoadListener() {
                            @Override
                            public boolean onSuccess(BaseAction loadedAction) {
                                ((Activity) context).finish();
                                return false;
                            }
                            @Override
                            public void onFail() {
                                startActivity(new Intent((Activity) context, Config.HOME_ACTIVITY));
                                finish();
                            }

                        }
                );
            }
        } else {
            Toast.makeText(this, R.string.toast_invalid_url, Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
