/*
 * The contacts version of BaseSyncFragment. Manual sync targets the contacts provider authority on
 * a background thread. Both delete and clean go through SyncUtil.removeGroupData, which gets true
 * for delete and false for clean.
 */
package com.bririzo.merp.ui.contacts.fragments;

import android.content.Context;
import android.view.View;

import com.bririzo.merp.sync.SyncType;
import com.bririzo.merp.sync.SyncUtil;

public class SyncContactsFragment extends BaseSyncFragment {

    @Override
    protected View.OnClickListener createOnSyncListener() {

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The activity is taken before the worker starts, because getActivity may return
                // null later.
                final Context context = getActivity();

                if (context == null) {
                    return;
                }


                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SyncUtil.requestAccountSync(context, "com.android.contacts");
                    }
                }).start();

            }
        };
    }

    @Override
    protected SyncType getSyncType() {
        return SyncType.CONTACTS;
    }

    @Override
    protected void createDeleteRunnable(String accountName) {
        // Passing true selects the full delete through removeGroupData.
        SyncUtil.removeGroupData(getActivity(), accountName, true);
    }

    @Override
    protected void createCleanRunnable(String accountName) {
        // Passing false selects the lighter clean through the same call.
        SyncUtil.removeGroupData(getActivity(), accountName, false);
    }

    @Override
    protected boolean canCreateNewModel() {
        return true;
    }

    @Override
    protected String getSyncKey() {
        return "SYNC_CONTACTS_IN_PROGRESS";
    }
}
