/*
 * Sends a BaseAction to the matching execute method according to its client action type. It also
 * reads the context, ID and domain from the action classes it knows. The shorter executeAction
 * overload forwards null for both view ID and view mode.
 */
package com.bririzo.merp.model.action;

import android.content.Context;
import android.widget.Toast;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.client.ClientAction;
import com.bririzo.merp.model.action.generic.GenericMerpAction;
import com.bririzo.merp.model.action.print.PrintAction;
import com.bririzo.merp.model.action.server.ServerAction;
import com.bririzo.merp.model.action.url.UrlAction;
import com.bririzo.merp.model.action.window.CloseWindowAction;
import com.bririzo.merp.model.action.window.WindowAction;
import com.bririzo.merp.remote.dto.response.model.ErpAction;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;

public class ActionUtil {

    public static void executeAction(Context context, BaseAction baseAction, ErpRecord activeRecord,
                                   ActiveActionContext activeActionContext) {
        executeAction(context, baseAction, null, null, activeRecord, activeActionContext);
    }

    /**
     * A null action is ignored. Each case casts to the class expected for that type, so an action
     * whose reported type does not match its class throws ClassCastException. Wizard, custom
     * report, URL and unknown types only show a "not implemented" toast, while ACT_URL does run a
     * UrlAction.
     */
    public static void executeAction(Context context, BaseAction baseAction, ErpId viewId,
                                     String viewMode, ErpRecord activeRecord,
                                     ActiveActionContext activeActionContext) {
        if (baseAction == null) {
            return;
        }
        switch (baseAction.getClientActionType()) {
            // Client actions get no FragmentManager here, so ClientAction shows its screen as a
            // new activity rather than a fragment.
            case CLIENT:
                ((ClientAction)baseAction).execute(context, null);

                break;
            case WIZARD:
                Toast.makeText(context, R.string.toast_not_implemented_action, Toast.LENGTH_LONG).show();
                break;
            case WINDOW:
                ((WindowAction)baseAction).execute(context, null, activeRecord, viewId, activeActionContext);
                break;
            case XML_REPORT:
            case REPORT_ODOO_11:
                ((PrintAction) baseAction).execute(context, activeRecord, activeActionContext.createContext());
                break;
            case GENERIC_MERP_ACTION:
                ((GenericMerpAction) baseAction).execute(context, viewMode, viewId, activeRecord);
                break;
            case CLOSE_WINDOW:
                ((CloseWindowAction) baseAction).execute(context);
                break;
            case ACT_URL:
                ((UrlAction) baseAction).execute(context);
                break;
            case SERVER:
                ((ServerAction) baseAction).execute(context);
                break;
            case CUSTOM_REPORT:
            case URL:
            case UNKNOWN:
                Toast.makeText(context, R.string.toast_not_implemented_action, Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Only ErpAction and ClientAction carry a context; any other class, or a null action, gives
     * null.
     */
    public static Object getContext(BaseAction baseAction) {
        if (baseAction instanceof ErpAction) {
            return ((ErpAction)baseAction).getContext();
        }

        if (baseAction instanceof ClientAction) {
            return ((ClientAction)baseAction).getContext();
        }

        return null;
    }

    /**
     * ErpAction exposes its id field directly while ClientAction goes through getId; other classes
     * and null give null.
     */
    public static ErpId getActionId(BaseAction baseAction) {
        if (baseAction instanceof ErpAction) {
            return ((ErpAction)baseAction).id;
        }

        if (baseAction instanceof ClientAction) {
            return ((ClientAction)baseAction).getId();
        }

        return null;
    }

    /**
     * Only ErpAction supplies a domain; client actions, other classes and null all give null.
     */
    public static Object getDomain(BaseAction baseAction) {
        if (baseAction instanceof ErpAction) {
            return ((ErpAction)baseAction).getDomain();
        }

        if (baseAction instanceof ClientAction) {
            return null;
        }

        return null;
    }
}
