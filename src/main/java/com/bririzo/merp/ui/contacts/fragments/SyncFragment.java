/*
 * Shows a two-row list for choosing contacts or calendar sync, and opens the matching setup
 * fragment in place of this one when the write permission is granted. Clicking a row checks
 * WRITE_CONTACTS or WRITE_CALENDAR. If the permission is granted, the fragment is replaced within
 * its container and the change goes on the back stack. If not, an ErpBaseActivity host is asked to
 * handle the permission, while any other host gets a toast. In both denied cases the general
 * require-permissions toast follows.
 */
package com.bririzo.merp.ui.contacts.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.ErpBaseActivity;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.ui.util.simpleadapter.SimpleAdapter;
import com.bririzo.merp.ui.util.simpleadapter.SimpleAdapterItem;

import java.util.ArrayList;
import java.util.List;

public class SyncFragment extends BaseFragment {

    private ListView mRoot;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync, container, false);
        mRoot = (ListView) view.findViewById(R.id.list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list is built here because createSyncItems calls getString, which needs the fragment
        // to be attached.
        SimpleAdapter<SyncItem> adapter = new SimpleAdapter<>(getActivity(), createSyncItems());
        mRoot.setAdapter(adapter);
        mRoot.setOnItemClickListener(createItemClickListener());
    }

    /**
     * Tags each row, so the click listener can tell contacts from calendar without relying on list
     * position.
     */
    private enum ActionType {
        CONTACTS,
        CALENDAR
    }

    private AdapterView.OnItemClickListener createItemClickListener() {

        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                SyncItem item = (SyncItem) parent.getItemAtPosition(pos);

                // This stays null whenever the permission is missing. The null check below then
                // shows the require-permissions toast after the host's prompt or the specific
                // toast.
                BaseSyncFragment fragment = null;

                switch (item.mType) {
                    case CONTACTS:
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                            fragment = new SyncContactsFragment();
                        } else {
                            if (getContext() instanceof ErpBaseActivity) {
                                ((ErpBaseActivity) getContext()).checkContacts();
                            } else {
                                Toast.makeText(getContext(), R.string.contacts_permission_toast_text, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case CALENDAR:
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                            fragment = new SyncCalendarFragment();
                        } else {
                            if (getContext() instanceof ErpBaseActivity) {
                                ((ErpBaseActivity) getContext()).checkCalendar();
                            } else {
                                Toast.makeText(getContext(), R.string.calendar_permission_toast_text, Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                }
                if (fragment != null) {
                    // replace(getId()) swaps the content of the container this fragment occupies,
                    // and addToBackStack lets Back return to this list. commitAllowingStateLoss
                    // commits even after the host has saved its state, but the transaction may
                    // then be lost on restore.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.anim_move_in_rtl, R.anim.anim_move_out_rtl,
                                    R.anim.anim_move_in_ltr, R.anim.anim_move_out_ltr)
                            .replace(getId(), fragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                } else {
                    Toast.makeText(getContext(), R.string.require_permissions, Toast.LENGTH_LONG).show();
                }

            }
        };
    }

    /**
     * Insertion order sets the display order: contacts first, then calendar.
     */
    private List<SyncItem> createSyncItems() {
        List<SyncItem> items = new ArrayList<>();
        items.add(new SyncItem(getString(R.string.label_sync_contacts),
                getString(R.string.label_sync_contacts_detail), ActionType.CONTACTS));

        items.add(new SyncItem(getString(R.string.label_calendar_contacts),
                getString(R.string.label_sync_calendar_detail), ActionType.CALENDAR));

        return items;
    }

    /**
     * A list row carrying the ActionType that the click listener switches on.
     */
    private class SyncItem extends SimpleAdapterItem {

        private ActionType mType;

        public SyncItem(String title, String subtitle, ActionType type) {
            super(title, subtitle);
            mType = type;
        }
    }
}
