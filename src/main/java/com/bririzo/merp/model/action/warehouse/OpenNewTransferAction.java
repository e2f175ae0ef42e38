/*
 * Registers a local transfer menu entry with a fixed title resource; running it from the toolbar
 * performs no work.
 */
package com.bririzo.merp.model.action.warehouse;

import android.content.Context;

import com.bririzo.merp.R;
import com.bririzo.merp.model.action.generic.GenericMerpAction;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;

public class OpenNewTransferAction extends GenericMerpAction {

    /**
     * The caller's id and the transfer title resource are passed up to GenericMerpAction, which
     * the toolbar uses for the entry's label.
     */
    public OpenNewTransferAction(int id) {
        super(id, R.string.transfer_action_title);
    }

    @Override
    public void execute(Context context, String model, ErpId id, ErpRecord record) {
    }
}
