/*
 * Lets the user register a custom model name for one sync type. The type arrives in the argument
 * bundle from newInstance. The name field's watcher enables the save button. The save click builds
 * a removable SyncModelEntity, inserts it unless one already exists for that type and name, and
 * then pops the back stack.
 */
package com.bririzo.merp.ui.contacts.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bririzo.merp.R;
import com.bririzo.merp.orm.DatabaseHelper;
import com.bririzo.merp.orm.dao.SyncModelDao;
import com.bririzo.merp.orm.entity.SyncModelEntity;
import com.bririzo.merp.sync.SyncType;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.ValueHelper;

import java.sql.SQLException;

public class AddCustomModelFragment extends BaseFragment {
    private static final String EXTRA_TYPE = "EXTRA_TYPE";

    private EditText mTitle;
    private EditText mName;
    private View mSaveButton;

    public AddCustomModelFragment(){}

    /**
     * Requires the arguments set by newInstance; a fragment built with the bare constructor has no
     * bundle here.
     */
    public SyncType getSyncType() {
        return (SyncType) getArguments().getSerializable(EXTRA_TYPE);
    }

    static public AddCustomModelFragment newInstance(SyncType syncType) {
        AddCustomModelFragment fragment = new AddCustomModelFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TYPE, syncType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync_add_contact, container, false);

        mTitle = (EditText) view.findViewById(R.id.model_title);
        mName = (EditText) view.findViewById(R.id.model_name);
        mSaveButton = view.findViewById(R.id.btn_note);
        mSaveButton.setOnClickListener(createOnSaveListener());

        mName.addTextChangedListener(createTextWatcher());

        return view;
    }

    private TextWatcher createTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (mName == null || mSaveButton == null) {
                    return;
                }
                // Enabling depends only on the name; an empty title is filled from the name at
                // save time.
                mSaveButton.setEnabled(!ValueHelper.isEmpty(mName.getText().toString()));
            }
        };
    }

    private View.OnClickListener createOnSaveListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = mTitle.getText().toString();
                String name = mName.getText().toString();

                // A blank title falls back to the name, so "sale.order" with no title is listed as
                // "sale.order".
                if (ValueHelper.isEmpty(title)) {
                    title = name;
                }
                // These two names are refused with no message and the screen stays open, since the
                // return skips the popBackStack below.
                if (name.equals("res.partner") || name.equals("hr.employee")) {
                    return;
                }
                SyncModelEntity syncModelEntity = new SyncModelEntity();
                // Marking the model removable is what lets the list's long-press offer a delete
                // option for custom models.
                syncModelEntity.setCanRemove(true);
                syncModelEntity.setSyncType(getSyncType());
                syncModelEntity.setTitle(title);
                syncModelEntity.setDescription(name);
                syncModelEntity.setModel(name);

                DatabaseHelper dbHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
                try {
                    SyncModelDao dao = dbHelper.getSyncModelDao();
                    // The lookup by type and name prevents duplicates; an existing entry is only
                    // logged, and the screen still closes.
                    if (dao.getSyncModel(getSyncType(), name) == null) {
                        dao.create(syncModelEntity);
                    } else {
                        Log.w("mERP", "Model [" + name + "] already exist.");
                    }
                } catch (SQLException e) {
                    AnalyticsUtil.shared().logError("Unable to get model dao", e);
                } finally {
                    // Each getHelper is paired with a releaseHelper, so the shared helper's usage
                    // count returns to its prior value even when the DAO throws.
                    OpenHelperManager.releaseHelper();
                }
                // Reached after a success, a duplicate or an SQL error alike, returning to the
                // list.
                getFragmentManager().popBackStack();
            }
        };
    }
}
