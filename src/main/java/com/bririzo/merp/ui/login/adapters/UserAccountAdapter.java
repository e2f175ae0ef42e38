/*
 * Feeds an expandable list of stored user accounts, with each group a user row and each child one
 * of that user's SaaS instances loaded from the local database. The constructor gets the DAOs from
 * the ORMLite helper and calls reset, which reloads the users and empties the per-user instance
 * cache. Child lists are then fetched lazily, once per user, the first time the list asks for a
 * group's children. Row buttons pass open and delete clicks to two listeners set from outside.
 * When opening the current account is not allowed, rows matching the active user or instance
 * hashes stored in preferences get their buttons disabled.
 */
package com.bririzo.merp.ui.login.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bririzo.merp.R;
import com.bririzo.merp.orm.DatabaseHelper;
import com.bririzo.merp.orm.dao.SaasDao;
import com.bririzo.merp.orm.dao.UserAccountDao;
import com.bririzo.merp.orm.entity.SaasEntity;
import com.bririzo.merp.orm.entity.UserAccountEntity;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.ValueHelper;

import java.util.HashMap;
import java.util.List;

public class UserAccountAdapter extends BaseExpandableListAdapter {
    private final Context mContext;
    /**
     * When true, every row's open and delete buttons stay enabled; when false, rows matching the
     * active user or instance are partly or fully disabled.
     */
    private final boolean mAllowOpenCurrent;
    private final LayoutInflater mInflater;
    private final UserAccountDao mUsersDao;
    private final SaasDao mSaasDao;
    private SaasInstanceSelectListener mOpenInstanceListener;

    /**
     * Replaced as a whole by reset; group positions index straight into this list.
     */
    private List<UserAccountEntity> mUsers;

    /**
     * Per-user cache of SaaS instances, filled on demand by getGroupInstances and emptied by
     * reset; lookups go through the user entity's equals and hashCode.
     */
    private final HashMap<UserAccountEntity, List<SaasEntity>> mInstances = new HashMap<>();
    private UserAccountSelectListener mOpenUserListener;

    public UserAccountAdapter(Context context, boolean allowOpenCurrent) {
        super();

        mContext = context;
        mAllowOpenCurrent = allowOpenCurrent;
        mInflater = LayoutInflater.from(context);

        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        mSaasDao = helper.getSaasDao();
        mUsersDao = helper.getUserAccountDao();
        reset();
    }

    /**
     * Call this after accounts or instances change in the database, because cached child lists are
     * otherwise never reloaded.
     */
    public void reset() {
        mUsers = mUsersDao.getAll();
        mInstances.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mUsers.size();
    }

    /**
     * Queries the DAO only on a cache miss, so repeated count and child lookups for the same group
     * cost one database query.
     */
    private List<SaasEntity> getGroupInstances(int position) {
        UserAccountEntity entity = getGroup(position);
        List<SaasEntity> instances = mInstances.get(entity);
        if (instances == null) {
            instances = mSaasDao.findSaasInstances(entity);
            mInstances.put(entity, instances);
        }

        return instances;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroupInstances(groupPosition).size();
    }

    @Override
    public UserAccountEntity getGroup(int groupPosition) {
        return mUsers.get(groupPosition);
    }

    @Override
    public SaasEntity getChild(int groupPosition, int childPosition) {
        return getGroupInstances(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are derived from positions, e.g. group 2 and child 3 give 6; hasStableIds returns
        // false, so the list does not rely on them across data changes.
        return groupPosition * childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_exist_user, parent, false);
            View inflatedDelete = view.findViewById(R.id.btn_delete);
            // Keeps the delete button's original background in its tag so later binds of this
            // recycled row can restore it.
            inflatedDelete.setTag(inflatedDelete.getBackground());
        }

        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView subTitle = (TextView) view.findViewById(R.id.sub_title);
        final Button opBtn = (Button) view.findViewById(R.id.btn_select);
        final ImageView deleteButton = (ImageView) view.findViewById(R.id.btn_delete);
        // Restores the original background, undoing the pressed trash drawable that the select
        // click applies to this row's delete button.
        deleteButton.setBackgroundDrawable((Drawable) deleteButton.getTag());

        // The click listeners below capture this item, so each bind rewires them to the entity now
        // shown in the reused view.
        final UserAccountEntity item = getGroup(groupPosition);
        title.setText(item.getUserName());
        subTitle.setText(item.getServerUri() + "@" + item.getDatabase());

        opBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOpenUserListener != null) {
                    deleteButton.setBackgroundResource(R.drawable.icn_trash_pressed);
                    mOpenUserListener.userSelected(item);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOpenUserListener != null) {
                    mOpenUserListener.deleteUser(item);
                }
            }
        });

        // To prevent user from opening current account
        if (mAllowOpenCurrent) {
            opBtn.setEnabled(true);
            deleteButton.setEnabled(true);
        } else {
            String activeHash = ErpPreference.getActiveUserHash(mContext);
            String accountHash = item.getUUID();
            String activeSaasHash = ErpPreference.getActiveSaasHash(mContext);
            // If no active user hash is stored, equals receives null and returns false, so the row
            // counts as not matching.
            boolean userMatches = accountHash.equals(activeHash);
            // The open button depends on whether an instance is active, while the delete button
            // below always follows the user match.
            if (!ValueHelper.isEmpty(activeSaasHash)) {
                // Saas instance is active, keep the button enabled
                opBtn.setEnabled(true);
            } else {
                // Only allow opening a non-active account
                opBtn.setEnabled(!userMatches);
            }
            // Example: with an instance active, the active user's row has open enabled and delete
            // disabled; with no instance active, both are disabled.
            deleteButton.setEnabled(!userMatches);
        }

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_exist_saas_instance, parent, false);
        }

        final TextView title = (TextView) view.findViewById(R.id.title);
        final TextView subTitle = (TextView) view.findViewById(R.id.sub_title);
        final Button opButton = (Button) view.findViewById(R.id.btn_select);
        final ImageButton deleteButton = (ImageButton) view.findViewById(R.id.btn_delete);

        final SaasEntity item = getChild(groupPosition, childPosition);
        title.setText(item.getDatabase());
        subTitle.setText(item.getHost());

        opButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOpenInstanceListener != null) {
                    mOpenInstanceListener.instanceSelected(item);
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOpenInstanceListener != null) {
                    mOpenInstanceListener.deleteInstance(item);
                }
            }
        });

        // To prevent user from opening current instance
        if (mAllowOpenCurrent) {
            opButton.setEnabled(true);
            deleteButton.setEnabled(true);
        } else {
            String activeSaasHash = ErpPreference.getActiveSaasHash(mContext);
            String instanceHash = item.getUUID();
            // If no active instance hash is stored, equals returns false and both buttons stay
            // enabled.
            opButton.setEnabled(!instanceHash.equals(activeSaasHash));
            deleteButton.setEnabled(!instanceHash.equals(activeSaasHash));
        }

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setOpenUserListener(UserAccountSelectListener listener) {
        mOpenUserListener = listener;
    }

    public void setOpenInstanceListener(SaasInstanceSelectListener listener) {
        mOpenInstanceListener = listener;
    }

    public interface UserAccountSelectListener {
        void userSelected(UserAccountEntity entity);

        void deleteUser(UserAccountEntity entity);
    }

    public interface SaasInstanceSelectListener {
        void instanceSelected(SaasEntity entity);

        void deleteInstance(SaasEntity entity);
    }
}
