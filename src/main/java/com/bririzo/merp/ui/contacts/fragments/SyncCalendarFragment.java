/*
 * The calendar version of BaseSyncFragment. It supplies the calendar sync type, the calendar
 * provider authority for manual sync, an in-progress key, and SyncUtil calls that delete or clean
 * a calendar account's data. Tapping a model opens CalendarModelSetupFragment.
 */
package com.bririzo.merp.ui.contacts.fragments;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.bririzo.merp.sync.SyncType;
import com.bririzo.merp.sync.SyncUtil;

public class SyncCalendarFragment extends BaseSyncFragment {

    @Override
    protected View.OnClickListener createOnSyncListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The activity is taken on the main thread before the worker starts, because
                // getActivity may return null once the fragment detaches.
                final Context context = getActivity();

                if (context == null) {
                    return;
                }

                // The sync request runs on a separate thread, so the click handler returns at
                // once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SyncUtil.requestAccountSync(context, "com.android.calendar");
                    }
                }).start();
            }
        };
    }

    @Override
    protected void createDeleteRunnable(String accountName) {
        FragmentActivity context = getActivity();

        if (context == null) {
            return;
        }

        // Delete removes the calendar through deleteCalendar; clean below calls removeCalendarData
        // instead.
        SyncUtil.deleteCalendar(context, accountName);
    }

    @Override
    protected void createCleanRunnable(String accountName) {
        FragmentActivity context = getActivity();

        if (context == null) {
            return;
        }

        SyncUtil.removeCalendarData(context, accountName);
    }

    @Override
    protected SyncType getSyncType() {
        return SyncType.CALENDAR;
    }

    @Override
    protected void itemClicked(SyncEntity entity) {
        // Opens the setup screen for the tapped model, keyed by its model name.
        pushFragment(CalendarModelSetupFragment.newInstance(entity.getModelName()));
    }

    @Override
    protected boolean canCreateNewModel() {
        return true;
    }

    @Override
    protected String getSyncKey() {
        // The key under which the base class tracks a calendar sync in progress; it differs from
        // the contacts key.
        return "SYNC_CALENDAR_IN_PROGRESS";
    }
}
