/*
 * A settings screen for one calendar sync model, whose name arrives as a fragment argument.
 * onCreate takes the DAOs from the shared ORMLite helper, makes sure a SyncCalendarSettings row
 * exists for the model, and starts an asynchronous load of the dataset's field definitions.
 * onResume reloads the settings and redraws the checkbox, hint and lookup field list. Turning on
 * "only my events" saves the flag and, if the model has no lookup fields yet, seeds some from
 * relation fields that point at user models. The list footer adds lookup fields, and a long press
 * deletes them; every change is saved through the DAO and then the adapter reloads from the
 * database.
 */
package com.bririzo.merp.ui.contacts.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bririzo.merp.R;
import com.bririzo.merp.orm.DatabaseHelper;
import com.bririzo.merp.orm.dao.LookupFieldsDao;
import com.bririzo.merp.orm.dao.SyncCalendarSettingsDao;
import com.bririzo.merp.orm.dao.SyncFieldDao;
import com.bririzo.merp.orm.dao.SyncModelDao;
import com.bririzo.merp.orm.entity.LookupField;
import com.bririzo.merp.orm.entity.SyncCalendarSettings;
import com.bririzo.merp.orm.entity.SyncFieldEntity;
import com.bririzo.merp.orm.entity.SyncModelEntity;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.sync.ErpCalendarSyncAdapter;
import com.bririzo.merp.sync.SyncType;
import com.bririzo.merp.sync.SyncUtil;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CalendarModelSetupFragment extends BaseFragment {
    /**
     * Bundle key for the model name, written by newInstance and read in onCreate.
     */
    private static final String ARG_MODEL_NAME = "CalendarModelSetupFragment.ARG_MODEL_NAME";
    /**
     * Passed both to the auto-sync label format and to SyncUtil.enableAutoSync, so the text shown
     * matches the interval that is scheduled.
     */
    private static final int AUTO_SYNC_INTERVAL = 30;

    private String mModelName;
    private SyncModelDao mModelDao;
    private TextView mLabelModelName;
    private Button mBtnSetupFields;
    private CheckBox mCheckboxIncludeOnlyMyEvents, cbAutoSync;
    /**
     * Stays null until the CacheDataHelper callback delivers the dataset definition.
     * getAvailableRelationFields reads it and treats null as having no fields.
     */
    private HashMap<String, ErpField> mModelFields;
    private ListView mListViewIncludeFields;
    private LookupFieldsDao mLookupFieldsDao;
    private LookupFieldsAdapter mLookupFieldsAdapter;
    private SyncCalendarSettings mCalendarSettings;
    private SyncCalendarSettingsDao mCalendarSettingsDao;
    private SyncFieldDao mFieldDao;
    private View mLabelHint;

    public static CalendarModelSetupFragment newInstance(String modelName) {

        CalendarModelSetupFragment fragment = new CalendarModelSetupFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODEL_NAME, modelName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each getHelper here is matched by the releaseHelper in onDestroy, which keeps
        // OpenHelperManager's reference count balanced.
        DatabaseHelper helper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        mModelDao = helper.getSyncModelDao();
        mFieldDao = helper.getSyncFieldDao();
        mCalendarSettingsDao = helper.getSyncCalendarSettingsDao();
        mLookupFieldsDao = helper.getLookupFieldsDao();

        mModelName = getArguments().getString(ARG_MODEL_NAME);

        // Views do not exist yet during onCreate, so this call only loads or creates the settings
        // row; onResume repeats it with the UI refresh turned on.
        refreshDataset(false);
        initDatasetFields();
    }

    private void initDatasetFields() {
        // The callback may arrive after the user has already opened the add-field dialog. Until it
        // does, that dialog finds no fields and does not open.
        CacheDataHelper.getInstance().loadDatasetDefinition(getActivity(), mModelName, null, SyncType.CALENDAR.getDatasetName(), null, new CacheDataHelper.DatasetLoadListener() {
            @Override
            public void datasetLoaded(ErpDataset dataset, HashMap<String, ErpField> fields) {
                mModelFields = fields;
            }

            @Override
            public void failedToLoad() {
                super.failedToLoad();

                // The load can fail after the fragment has detached; with no activity there is
                // nothing to toast or pop, so the callback returns.
                FragmentActivity activity = getActivity();

                if (activity == null) {
                    return;
                }

                Toast.makeText(activity, R.string.toast_unable_to_load_settings, Toast.LENGTH_LONG).show();
                popFragment();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the helper reference taken in onCreate.
        OpenHelperManager.releaseHelper();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again when the user returns from SyncFieldsSetupFragment, so the checkbox's enabled
        // state picks up fields configured there.
        refreshDataset(true);
    }

    /**
     * Always re-reads the model, its sync fields and its settings. When no settings row is stored,
     * it creates and persists a default one, so the listeners and the adapter never see null
     * settings.
     */
    private void refreshDataset(boolean refreshUi) {
        SyncModelEntity syncModel = mModelDao.getSyncModel(SyncType.CALENDAR, mModelName);
        List<SyncFieldEntity> syncFields = mFieldDao.getSyncFields(syncModel);

        mCalendarSettings = mCalendarSettingsDao.getSettings(syncModel);

        if (mCalendarSettings == null) {
            Log.d("mERP", "No settings available for model: " + mModelName);
            mCalendarSettings = new SyncCalendarSettings();
            mCalendarSettings.setModelEntity(syncModel);
            mCalendarSettingsDao.createSettings(mCalendarSettings);
        }

        if (!refreshUi) {
            return;
        }

        // The "only my events" option stays disabled until the model has at least one sync field.
        boolean hasFields = !ValueHelper.isEmpty(syncFields);

        mCheckboxIncludeOnlyMyEvents.setEnabled(hasFields);
        // setChecked calls the listener from createCheckedChangeListener only when the state
        // actually changes. That listener saves the same flag back to the database.
        mCheckboxIncludeOnlyMyEvents.setChecked(mCalendarSettings.isImportOnlyMyEvents());
        mLabelHint.setVisibility(mCalendarSettings.isImportOnlyMyEvents() ? View.VISIBLE : View.GONE);
        mListViewIncludeFields.setVisibility(mCalendarSettings.isImportOnlyMyEvents() ? View.VISIBLE : View.GONE);
        // Makes the adapter re-query the lookup fields from the database, not just redraw them.
        mLookupFieldsAdapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_calendar_model_setup, container, false);

        mLabelModelName = (TextView) view.findViewById(R.id.label_f_cms_model_name);
        mCheckboxIncludeOnlyMyEvents = (CheckBox) view.findViewById(R.id.checked_f_cms_include_only_my_events);
        cbAutoSync = (CheckBox) view.findViewById(R.id.cb_auto_sync);
        mListViewIncludeFields = (ListView) view.findViewById(R.id.list_f_cms_include_fields);
        mBtnSetupFields = (Button) view.findViewById(R.id.btn_f_cms_setup_fields);
        mLabelHint = view.findViewById(R.id.label_f_cms_hint);

        initViews();

        return view;
    }

    private void initViews() {
        mLabelModelName.setText(getString(R.string.format_f_cms_model_name, mModelName));
        // The auto-sync label is filled with the interval constant through a format placeholder.
        cbAutoSync.setText(String.format(getString(R.string.auto_sync), AUTO_SYNC_INTERVAL));

        mBtnSetupFields.setOnClickListener(createFieldsSetupListener());
        mCheckboxIncludeOnlyMyEvents.setOnCheckedChangeListener(createCheckedChangeListener());
        cbAutoSync.setOnCheckedChangeListener(createAutoSyncChangeListener());

        // The footer must be added before setAdapter. It sits after the adapter's rows, which is
        // why the long-press handler checks the position against getCount.
        mListViewIncludeFields.addFooterView(createAddItemView());
        mListViewIncludeFields.setAdapter(mLookupFieldsAdapter = createLookupFieldsAdapter());
        mListViewIncludeFields.setOnItemLongClickListener(createLookupFieldContextMenuListener());
    }

    private CompoundButton.OnCheckedChangeListener createAutoSyncChangeListener() {
        return new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    SyncUtil.enableAutoSync(getActivity(), AUTO_SYNC_INTERVAL);
                } else {
                    SyncUtil.cancelAutoSync();
                }
            }
        };
    }

    private AdapterView.OnItemLongClickListener createLookupFieldContextMenuListener() {
        return new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int fieldPosition, long l) {

                // The menu has two entries: index 0 deletes the pressed field, and index 1 deletes
                // every lookup field of the current settings.
                List<String> menuItemNames = Arrays.asList(getString(R.string.delete_lookup_field), getString(R.string.delete_all_lookup_fields));

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(null);
                builder.setItems(menuItemNames.toArray(new String[menuItemNames.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            // The footer row sits past the adapter's items and has no field.
                            if (fieldPosition < mLookupFieldsAdapter.getCount()) {
                                LookupField field = mLookupFieldsAdapter.getItem(fieldPosition);
                                mLookupFieldsDao.deleteField(field);
                            }
                        } else if (i == 1) {
                            mLookupFieldsDao.deleteAllFields(mCalendarSettings);
                        }

                        // Runs after either choice, so the list always reflects the database.
                        mLookupFieldsAdapter.notifyDataSetChanged();
                    }
                });

                AlertDialog menuDialog = builder.create();
                menuDialog.show();
                // Returning true consumes the long press.
                return true;
            }
        };
    }

    private View createAddItemView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_footer_add_lookup_field, mListViewIncludeFields, false);

        view.findViewById(R.id.btn_f_cms_add_field).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayAddFieldDialog();
            }
        });

        return view;
    }

    /**
     * Builds a map from field name to the value of getName() for relation fields (one2one,
     * one2many, many2one, many2many) whose related model is in ErpCalendarSyncAdapter.USER_MODELS
     * and that are not already lookup fields. For example, a many2one field user_id that points at
     * a user model and has not been added is included. A plain text field is skipped at the
     * switch, and an already added partner_ids is skipped by excludedFields.
     */
    private HashMap<String, String> getAvailableRelationFields() {
        HashMap<String, String> availableFields = new HashMap<>();

        // The dataset definition may not be loaded yet, or may have failed to load.
        if (mModelFields == null) {
            return availableFields;
        }

        List<String> userModels = Arrays.asList(ErpCalendarSyncAdapter.USER_MODELS);
        Set<String> excludedFields = mLookupFieldsDao.getFieldNames(mCalendarSettings);

        for (String fieldName : mModelFields.keySet()) {

            ErpField field = mModelFields.get(fieldName);
            String relatedModel = field.getRelation();

            switch (field.getFieldType()) {
                case ONE_2_ONE:
                case ONE_2_MANY:
                case MANY_2_ONE:
                case MANY_2_MANY:
                    break;
                default:
                    // Any other field type is not a relation, so the loop moves to the next field.
                    continue;
            }

            if (excludedFields.contains(fieldName) || !userModels.contains(relatedModel)) {
                continue;
            }

            availableFields.put(fieldName, field.getName());
        }

        return availableFields;
    }

    private void displayAddFieldDialog() {
        HashMap<String, String> fields = getAvailableRelationFields();

        // If no fields are left to add, or the definition is not loaded yet, the button does
        // nothing.
        if (ValueHelper.isEmpty(fields)) {
            return;
        }

        // keys and values are parallel arrays in the HashMap's iteration order, so the index the
        // dialog reports selects the matching key.
        final String[] keys = fields.keySet().toArray(new String[fields.size()]);
        final String[] values = new String[keys.length];

        for (int i = 0; i < keys.length; i++) {
            String fieldName = keys[i];
            values[i] = String.format("%1$s (%2$s)", fields.get(fieldName), fieldName);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(null);
        builder.setItems(values, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The combined "name (field)" label shown in the dialog is stored as the field
                // title.
                createLookupField(keys[i], values[i]);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Persists a lookup field tied to the current settings, then reloads the adapter so the new
     * row appears.
     */
    private void createLookupField(String fieldName, String fieldTitle) {
        LookupField field = new LookupField();
        field.setFieldName(fieldName);
        field.setFieldTitle(fieldTitle);
        field.setSettings(mCalendarSettings);
        mLookupFieldsDao.createField(field);
        mLookupFieldsAdapter.notifyDataSetChanged();
    }

    private LookupFieldsAdapter createLookupFieldsAdapter() {
        // The adapter queries lookup fields for the settings object passed here, which is the one
        // current when the views are built.
        return new LookupFieldsAdapter(getActivity(), mLookupFieldsDao, mCalendarSettings);
    }

    private CompoundButton.OnCheckedChangeListener createCheckedChangeListener() {
        return new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mCalendarSettings.setImportOnlyMyEvents(b);
                mCalendarSettingsDao.updateSettings(mCalendarSettings);
                mLabelHint.setVisibility(b ? View.VISIBLE : View.GONE);
                mListViewIncludeFields.setVisibility(b ? View.VISIBLE : View.GONE);

                if (!b || !mLookupFieldsDao.getFields(mCalendarSettings).isEmpty()) {
                    return;
                }

                addDefaultLookupFields();
            }
        };
    }

    /**
     * Adds each of user_id, partner_ids and organizer_id that is available. For example, if the
     * available fields are partner_ids and owner_ref, only partner_ids is added.
     */
    private void addDefaultLookupFields() {
        HashMap<String, String> lookupFields = getAvailableRelationFields();

        if (lookupFields.isEmpty()) {
            return;
        }

        String[] defaultFields = {"user_id", "partner_ids", "organizer_id"};
        boolean useAnyField = true;

        for (String fieldName : defaultFields) {
            if (!lookupFields.containsKey(fieldName)) {
                continue;
            }

            createLookupField(fieldName, lookupFields.get(fieldName));
            useAnyField = false;
        }

        // None of the default fields is available, so take the first available one
        if (useAnyField) {
            // HashMap order is unspecified, so which field is chosen here is arbitrary.
            String fieldName = lookupFields.keySet().iterator().next();
            createLookupField(fieldName, lookupFields.get(fieldName));
        }

        // Re-reads the settings and redraws the screen after the seeding.
        refreshDataset(true);
    }

    private View.OnClickListener createFieldsSetupListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the sync field setup screen for this calendar model; onResume refreshes
                // this screen when the user comes back.
                pushFragment(SyncFieldsSetupFragment.newInstance(SyncType.CALENDAR, mModelName));
            }
        };
    }
}
