/*
 * Models a client-side action read from server JSON through Gson field names and runs it according
 * to its tag. execute refreshes the session for reload tags. For mail and home tags it shows a
 * ClientFragment, either in the given FragmentManager or in a new ClientActionActivity. Any other
 * tag produces a toast. Lombok generates accessors for every field except the tag, which uses the
 * hand-written getTag and setTag.
 */
package com.bririzo.merp.model.action.client;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.google.gson.annotations.SerializedName;
import com.bririzo.merp.R;
import com.bririzo.merp.model.action.BaseAction;
import com.bririzo.merp.model.action.ClientActionType;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.tasks.UpdateLocaleTask;
import com.bririzo.merp.ui.action.ClientActionActivity;
import com.bririzo.merp.ui.action.fragments.ClientFragment;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.LoadHelper;

import java.io.Serializable;
import java.util.HashMap;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ClientAction extends BaseAction implements Serializable {

    /**
     * Raw value of the JSON "tag" key. It is converted to a ClientTag on every getClientTag call,
     * and that conversion logs values it does not recognise.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @SerializedName("tag")
    private String mTag;

    @SerializedName("res_model")
    private String resourceModel;
    private HashMap<String, Object> params;
    @SerializedName("params_store")
    private String paramsStore;

    private String name;
    private Object context;
    private String help;

    public ClientTag getClientTag() {
        return ClientTag.get(mTag);
    }

    @Override
    public String getType() {
        return ClientActionType.CLIENT.getActionName();
    }

    @Override
    public ClientActionType getClientActionType() {
        return ClientActionType.CLIENT;
    }

    public void execute(Context context, @Nullable FragmentManager fragmentManager) {
        ClientTag actionTag = getClientTag();
        switch (actionTag) {
            case RELOAD:
            case RELOAD_CONTEXT:
                // Both reload tags refresh through UpdateLocaleTask. On success the home screen is
                // reopened with a cleared stack; on failure only a toast appears.
                new UpdateLocaleTask(context, new LoadHelper.LoadListener() {
                    @Override
                    public void onSuccess(Object result) {
                        LoadHelper.openClearHomeScreen(context);
                    }

                    @Override
                    public void onFail() {
                        Toast.makeText(context, R.string.toast_unable_to_reload_client, Toast.LENGTH_LONG).show();
                    }
                }).execute();
                break;
            case MAIL:
            case ODOO_SAAS_HOME:
                // With a FragmentManager, the fragment replaces whatever sits in
                // id_action_fragment and is committed even after state was saved. Without one, a
                // new activity shows the action.
                if (fragmentManager != null) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.id_action_fragment, ClientFragment.newInstance(this, null),
                                    "com.bririzo.merp.ui.util.BackListenerFragment#TAG_BACK_LISTENER")
                            .commitAllowingStateLoss();
                } else {
                    context.startActivity(ClientActionActivity.createIntent(context, this, null));
                }
                break;
            default:
                // Reached for UNKNOWN as well, since getClientTag never returns null. The raw tag
                // is shown in the message.
                String message = context.getString(R.string.client_action_unsupported_tag, mTag);
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

        }
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getTitle(Context context) {
        int resId;
        // Only the exact tag "reload" gets its own title. reload_context and every other tag fall
        // back to the generic title and are reported to analytics together with the action's JSON.
        if ("reload".equals(getTag())) {
            resId = R.string.client_action_reload;
        } else {
            // Log unknown actions
            AnalyticsUtil.shared().logEvent("Core", "Unknown client action: " + getTag(),
                    getJsonData());
            resId = R.string.client_action_unknown;
        }

        return context.getString(resId);
    }

    public HashMap<String, Object> getParams() {
        // A missing params map gives a new empty map that is not stored, so entries put into it
        // are lost.
        return params == null ? new HashMap<>() : params;
    }

    public ErpId getId() {
        return id;
    }

    public void setId(ErpId id) {
        this.id = id;
    }

    /**
     * Builds a client action locally with the ODOO_SAAS_HOME tag value, a localized name and a
     * fixed resource model, so execute sends it to the fragment or activity branch.
     */
    public static ClientAction createOdooOnlineHomeAction(Context context) {
        ClientAction action = new ClientAction();
        action.setTag(ClientTag.ODOO_SAAS_HOME.getTagValue());
        action.setName(context.getString(R.string.title_odoo_home));
        action.setResourceModel("openerp.enterprise.database");
        return action;
    }

}
