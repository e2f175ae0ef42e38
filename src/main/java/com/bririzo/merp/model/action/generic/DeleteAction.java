/*
 * Generic action that passes the model name and active record id to ViewActionUtil's delete-model
 * dialog. The callback it supplies does only one thing: it sends a refresh broadcast through the
 * same context.
 */
package com.bririzo.merp.model.action.generic;

import android.content.Context;

import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.action.fragments.ViewActionUtil;
import com.bririzo.merp.util.BroadcastUtil;

public class DeleteAction extends GenericMerpAction {

    public DeleteAction(int icon, int title) {
        super(icon, title);
    }

    @Override
    public void execute(final Context context, String model, ErpId activeId, ErpRecord modelObject) {
        ViewActionUtil.showDeleteModelDialog(context, activeId, model, new ViewActionUtil.ViewActionCallback() {
            @Override
            public void execute() {
                BroadcastUtil.sendRefreshBroadcast(context);
            }
        });
    }

}
