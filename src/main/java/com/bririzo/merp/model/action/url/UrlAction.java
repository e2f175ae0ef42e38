/*
 * Holds a server-supplied link and, when executed, opens it in an external app through an
 * ACTION_VIEW intent. Paths that start with a slash are resolved against the server URL stored in
 * ErpPreference. A target of "self" is not opened; a long toast is shown instead. The getters and
 * setters expose the three JSON fields that Gson fills by their serialized names.
 */
package com.bririzo.merp.model.action.url;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;
import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.action.ClientActionType;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.ValueHelper;

/**
 * This action allows user to open some url in browser
 */
public class UrlAction extends BaseAction {
    @SerializedName("url")
    private String mUrl;
    @SerializedName("target")
    private String mTarget;
    @SerializedName("name")
    private String mName;

    /**
     * An empty URL ends the call silently, with no toast, so nothing below sees a missing link.
     */
    public void execute(Context context) {
        if (ValueHelper.isEmpty(mUrl)) {
            return;
        }

        // Any target other than exactly "self", including null, falls through to the browser
        // branch.
        if ("self".equals(mTarget)) {
            Toast.makeText(context, context.getString(R.string.toast_act_url_self_not_implemented), Toast.LENGTH_LONG).show();
        } else  {
            String context_url = mUrl;
            // Only a leading slash marks a server-relative path; any other value is handed to
            // Uri.parse as it is.
            if (context_url.startsWith("/")) {
                String url = ErpPreference.getServerUrl(context);
                // Exactly one slash is kept at the join: a server URL "S/" with path "/web" gives
                // "S/web" instead of "S//web", and "S" with "/web" gives "S/web".
                if (url.endsWith("/")) {
                    context_url = url + mUrl.replaceFirst("/", "");
                } else {
                    context_url = url + mUrl;
                }
            }

            Intent browse = new Intent(Intent.ACTION_VIEW);
            browse.setData(Uri.parse(context_url));
            // startActivity throws when no app can handle the intent; that failure is caught and
            // shown as a toast instead of crashing.
            try {
                context.startActivity(browse);
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.toast_act_url_no_browser), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public String getType() {
        return ClientActionType.ACT_URL.getActionName();
    }

    @Override
    public ClientActionType getClientActionType() {
        return ClientActionType.ACT_URL;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getTarget() {
        return mTarget;
    }

    public void setTarget(String target) {
        mTarget = target;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }
}
