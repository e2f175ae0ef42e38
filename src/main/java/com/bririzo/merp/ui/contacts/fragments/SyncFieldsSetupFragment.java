/*
 * Lets the user map fields of a remote dataset model onto device contact or calendar columns for
 * one sync type and model, storing each mapping as a SyncFieldEntity through ORMLite DAOs. When
 * the activity is created, the fragment gets the DAOs and then either restores the dataset and
 * field definitions from the saved-state bundle or loads them through CacheDataHelper; after that,
 * initView reloads the stored mappings into the list. The create menu item opens a dialog whose
 * field spinner offers only fields not yet mapped. Picking a field narrows the target spinner by
 * the field's ErpFieldType, and a phone target adds a secondary type spinner. Long-pressing a row
 * offers deletion.
 */
package com.bririzo.merp.ui.contacts.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.CommonDataKinds;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bririzo.merp.R;
import com.bririzo.merp.orm.DatabaseHelper;
import com.bririzo.merp.orm.dao.SyncFieldDao;
import com.bririzo.merp.orm.dao.SyncModelDao;
import com.bririzo.merp.orm.entity.SyncFieldEntity;
import com.bririzo.merp.orm.entity.SyncModelEntity;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.sync.SyncType;
import com.bririzo.merp.sync.SyncUtil;
import com.bririzo.merp.ui.util.BaseFragment;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.simpleadapter.SimpleAdapter;
import com.bririzo.merp.ui.util.simpleadapter.SimpleAdapterItem;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.CacheDataHelper;
import com.bririzo.merp.util.ValueHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SyncFieldsSetupFragment extends BaseFragment {
    /**
     * Argument keys written by newInstance and read back by getModel and getSyncType.
     */
    private static final String PARAM_SYNC_MODEL = "PARAM_SYNC_MODEL";
    private static final String PARAM_SYNC_TYPE = "PARAM_SYNC_TYPE";
    /**
     * Bundle keys that restoreFields checks for an already loaded dataset and its field map.
     */
    private static final String STATE_DATASET = "STATE_DATASET";
    private static final String STATE_FIELDS = "STATE_FIELDS";

    /**
     * Contact data MIME types mapped to label resources. These are the default target choices for
     * contacts when the chosen field's type has no entry in CONTACT_FIELD_TYPE_FILTER.
     */
    private static final HashMap<String, Integer> CONTACT_MIME_TYPES = new HashMap<String, Integer>() {{
        put("vnd.android.cursor.item/name", R.string.mime_name);
        put("vnd.android.cursor.item/phone_v2", R.string.contact_mime_phone);
        put("vnd.android.cursor.item/email_v2", R.string.contact_mime_email);
        put("vnd.android.cursor.item/organization", R.string.contact_mime_organization);
        put("vnd.android.cursor.item/note", R.string.contact_mime_note);
        put("vnd.android.cursor.item/im", R.string.contact_mime_im);
        put("vnd.android.cursor.item/nickname", R.string.contact_mime_nick_name);
        put("vnd.android.cursor.item/postal-address_v2", R.string.contact_mime_postal);
        put("vnd.android.cursor.item/website", R.string.contact_mime_web);
    }};

    /**
     * Optional second-level choices per primary MIME type, and only phone has them. In each pair,
     * first is the CommonDataKinds.Phone TYPE_ constant stored with setSecondaryMimeType, and
     * second is its label. List order is the spinner order.
     */
    private static final HashMap<String, List<Pair<Integer, Integer>>> CONTACT_SECONDARY_MIME_TYPES = new HashMap<String, List<Pair<Integer, Integer>>>() {{
        put("vnd.android.cursor.item/phone_v2", new ArrayList<Pair<Integer, Integer>>() {{
            add(new Pair<>(CommonDataKinds.Phone.TYPE_HOME, R.string.mime_phone_home));
            add(new Pair<>(CommonDataKinds.Phone.TYPE_MOBILE, R.string.mime_phone_mobile));
            add(new Pair<>(CommonDataKinds.Phone.TYPE_WORK, R.string.mime_phone_work));
            add(new Pair<>(CommonDataKinds.Phone.TYPE_FAX_WORK, R.string.mime_phone_fax_work));
        }});
    }};

    /**
     * Per-field-type target lists that replace the defaults entirely, so a BINARY field can only
     * be mapped to the contact photo.
     */
    private static final HashMap<ErpFieldType, HashMap<String, Integer>> CONTACT_FIELD_TYPE_FILTER =
            new HashMap<ErpFieldType, HashMap<String, Integer>>() {{
                put(ErpFieldType.BINARY, new HashMap<String, Integer>() {{
                    put(CommonDataKinds.Photo.CONTENT_ITEM_TYPE, R.string.contact_mime_photo);
                }});
            }};

    /**
     * Empty, so for calendar sync any field type without an entry in CALENDAR_FIELD_TYPE_FILTER
     * gets an empty target spinner.
     */
    private static final HashMap<String, Integer> CALENDAR_MIME_TYPES = new HashMap<String, Integer>() {{

    }};
    /**
     * Keys are CalendarContract.Events column names. Several types share one map instance: DATE
     * and DATE_TIME both offer start and end, and the four numeric types all offer duration. For
     * example, a CHAR field may go to title, description, location, organizer or time zone.
     */
    private static final HashMap<ErpFieldType, HashMap<String, Integer>> CALENDAR_FIELD_TYPE_FILTER =
            new HashMap<ErpFieldType, HashMap<String, Integer>>() {{
                HashMap<String, Integer> dates = new HashMap<String, Integer>() {{
                    put(Events.DTSTART, R.string.calendar_start_date);
                    put(Events.DTEND, R.string.calendar_end_date);
                }};
                put(ErpFieldType.DATE, dates);
                put(ErpFieldType.DATE_TIME, dates);
                HashMap<String, Integer> duration = new HashMap<String, Integer>() {{
                    put(Events.DURATION, R.string.calendar_event_duration);
                }};
                put(ErpFieldType.INT, duration);
                put(ErpFieldType.INTEGER, duration);
                put(ErpFieldType.MONETARY, duration);
                put(ErpFieldType.FLOAT, duration);
                HashMap<String, Integer> allDay = new HashMap<String, Integer>() {{
                    put(Events.ALL_DAY, R.string.calendar_event_all_day);
                }};
                put(ErpFieldType.BOOLEAN, allDay);
                HashMap<String, Integer> selection = new HashMap<String, Integer>() {{
                    put(Events.ACCESS_LEVEL, R.string.calendar_access_level);
                    put(Events.AVAILABILITY, R.string.calendar_availability);
                }};
                put(ErpFieldType.SELECTION, selection);
                HashMap<String, Integer> text = new HashMap<String, Integer>() {{
                    put(Events.TITLE, R.string.calendar_title);
                    put(Events.DESCRIPTION, R.string.calendar_description);
                    put(Events.EVENT_LOCATION, R.string.calendar_location);
                    put(Events.ORGANIZER, R.string.calendar_organizer);
                    put(Events.EVENT_TIMEZONE, R.string.calendar_event_time_zone);
                }};
                put(ErpFieldType.CHAR, text);
                put(ErpFieldType.TEXT, text);
                put(ErpFieldType.HTML, text);
            }};

    private ListView mListView;
    private View mNoItemsLabel;
    private SimpleAdapter<SyncField> mAdapter;
    private SyncFieldDao mFieldDao;
    private SyncModelDao mModelDao;

    /**
     * Mappings currently stored for this model. initView reloads them, and isFieldAlreadyUsed
     * checks against them to hide fields that are already mapped.
     */
    private List<SyncFieldEntity> mFields;
    private ErpDataset mModelDataset;
    /**
     * Model fields keyed by technical field name. updateFieldNames, filterAndUpdateFieldTypes and
     * SyncUtil all read this map, so it must be loaded before the add dialog opens.
     */
    private HashMap<String, ErpField> mModelFields;

    /**
     * The sync type is stored as a Serializable and the model name as a string. getSyncType and
     * getModel read these arguments on every call, so the fragment only works when created this
     * way.
     */
    public static SyncFieldsSetupFragment newInstance(SyncType syncType, String model) {
        SyncFieldsSetupFragment fragment = new SyncFieldsSetupFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_SYNC_TYPE, syncType);
        args.putString(PARAM_SYNC_MODEL, model);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync, container, false);
        mListView = (ListView) view.findViewById(R.id.list);
        mNoItemsLabel = view.findViewById(R.id.no_items_label);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this flag the fragment's onCreateOptionsMenu is never called, and the
        // create-field item never appears.
        setHasOptionsMenu(true);

        // OpenHelperManager counts helper users, and this acquisition is balanced by releaseHelper
        // in onDestroyView. DAO lookup failures are only logged.
        DatabaseHelper helper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        try {
            mModelDao = helper.getSyncModelDao();
            mFieldDao = helper.getSyncFieldDao();
        } catch (Exception e) {
            AnalyticsUtil.shared().logError("Unable to get helper.", e);
        }

        // This runs after the DAOs are set, because restoreFields may call initView at once, and
        // initView queries them.
        restoreFields(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the getHelper call made in onActivityCreated for this view.
        OpenHelperManager.releaseHelper();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items contributed by the host or other fragments, so only this fragment's menu
        // is shown.
        menu.clear();
        inflater.inflate(R.menu.sync_fields_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            switch (item.getItemId()) {
                case R.id.id_menu_create_field:
                    addField(null);
                    break;
            }
        }
        // Returns false even for the handled item, so the framework keeps offering the selection
        // to other handlers.
        return false;
    }

    /**
     * A null argument creates a new mapping, while a non-null one edits that entity in place. The
     * method returns quietly if the fragment is detached or no SyncModelEntity exists for this
     * type and model. The entity is linked to the model before the dialog opens, so saving stores
     * that link.
     */
    private void addField(final SyncFieldEntity field) {

        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        SyncModelEntity model = mModelDao.getSyncModel(getSyncType(), getModel());
        if (model == null) return;

        final SyncFieldEntity entity = field != null ? field : new SyncFieldEntity();
        entity.setModelEntity(model);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.component_add_sync_field, null);
        DialogHolder holder = new DialogHolder(layout);

        // The full target list set here is provisional. Once the field spinner reports its initial
        // selection, filterAndUpdateFieldTypes replaces it with the list for that field's type.
        updateFieldNames(holder, entity);
        updateFieldTypes(holder, entity, getMimeTypes());

        builder.setView(layout);
        builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (mFieldDao == null) return;
                    // Stamps the save time, so a later save gives a larger sequence value.
                    entity.setSequence(System.currentTimeMillis());
                    // createOrUpdate inserts a new row or updates the existing one by id. initView
                    // then refreshes both the list and mFields, so the next dialog hides this
                    // field.
                    mFieldDao.createOrUpdate(entity);

                    initView();
                } catch (SQLException se) {
                    Log.e("mERP", "Unable to create field item.", se);
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * mimeKeys and mimeNames are filled in the same keySet iteration, so a spinner position
     * indexes both lists alike. HashMap order is unspecified, so the on-screen order is arbitrary.
     * The listener is attached before the adapter, so the first selection also reaches the entity.
     * With an empty map nothing is selected, and the entity's MIME type stays as it was.
     */
    private void updateFieldTypes(@NonNull final DialogHolder holder, @NonNull final SyncFieldEntity entity,
                                  @NonNull final HashMap<String, Integer> mimeTypes) {

        final Context context = getActivity();

        final ArrayList<String> mimeKeys = new ArrayList<>(mimeTypes.keySet());

        ArrayList<String> mimeNames = new ArrayList<>();
        for (String key : mimeKeys) {
            mimeNames.add(context.getString(mimeTypes.get(key)));
        }

        holder.mimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                entity.setMimeType(mimeKeys.get(position));

                Log.d("mERP", "Selected mime: " + entity.getMimeType());

                // Example: choosing phone_v2 finds four options, shows the secondary group with
                // Home, Mobile, Work and Work fax, and stores the chosen Phone TYPE_ constant. Any
                // other type hides the group and resets the secondary value to 0.
                final List<Pair<Integer, Integer>> mime2Options =
                        CONTACT_SECONDARY_MIME_TYPES.get(mimeKeys.get(position));

                if (mime2Options != null && !mime2Options.isEmpty()) {

                    holder.mime2Group.setVisibility(View.VISIBLE);

                    final List<Integer> mime2Keys = new ArrayList<>();
                    List<String> mime2Names = new ArrayList<>();

                    for (Pair<Integer, Integer> item : mime2Options) {
                        mime2Keys.add(item.first);
                        mime2Names.add(context.getString(item.second));
                    }

                    holder.mime2Spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            entity.setSecondaryMimeType(mime2Keys.get(position));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    holder.mime2Spinner.setAdapter(
                            new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, mime2Names));
                } else {
                    holder.mime2Group.setVisibility(View.GONE);
                    // Clears a secondary value left over from an earlier phone selection, so it is
                    // not saved with an unrelated MIME type.
                    entity.setSecondaryMimeType(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        holder.mimeSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, mimeNames));
    }

    /**
     * Takes the field names SyncUtil accepts from mModelFields and drops those already in mFields.
     * Names and display titles are kept in parallel lists, so one position serves both. Selecting
     * a field stores its name and title on the entity, then rebuilds the target spinner for its
     * type.
     */
    private void updateFieldNames(@NonNull final DialogHolder holder, @NonNull final SyncFieldEntity entity) {

        final Set<String> fieldNames = SyncUtil.fetchAcceptableFields(mModelFields, false);
        final List<String> acceptableFields = new ArrayList<>();
        final List<String> acceptableFieldsTitles = new ArrayList<>();

        for (String fieldName : fieldNames) {
            if (!isFieldAlreadyUsed(fieldName)) {
                acceptableFields.add(fieldName);
                acceptableFieldsTitles.add(mModelFields.get(fieldName).getName());
            }
        }

        holder.fieldSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                entity.setFieldTitle(acceptableFieldsTitles.get(position));
                entity.setFieldName(acceptableFields.get(position));

                // Runs on every field change, so switching from a CHAR field to a BINARY one swaps
                // the contact targets from the defaults to photo only.
                filterAndUpdateFieldTypes(holder, entity);

                Log.d("mERP", "Selected field: " +
                        entity.getFieldName() + " [" + entity.getFieldTitle() + "]");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        holder.fieldSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                acceptableFieldsTitles));
    }

    /**
     * Linear scan of the stored mappings. Calling equals on the candidate also copes with entities
     * whose field name is null.
     */
    private boolean isFieldAlreadyUsed(final String fieldName) {
        for (SyncFieldEntity entity : mFields) {
            if (fieldName.equals(entity.getFieldName())) return true;
        }

        return false;
    }

    /**
     * Example: in contacts sync, a BINARY field finds a one-entry filter and gets only the photo
     * target. A CHAR field has no filter entry, so it falls back to the full CONTACT_MIME_TYPES
     * list.
     */
    private void filterAndUpdateFieldTypes(@NonNull final DialogHolder holder, @NonNull final SyncFieldEntity entity) {
        final ErpFieldType type = mModelFields.get(entity.getFieldName()).getFieldType();
        final HashMap<String, Integer> mimeTypes = getMimeTypeFilters().get(type);

        if (mimeTypes == null || mimeTypes.isEmpty()) {
            updateFieldTypes(holder, entity, getMimeTypes());
        } else {
            updateFieldTypes(holder, entity, mimeTypes);
        }
    }

    /**
     * The network load is skipped only when both the dataset and the field map are present,
     * whether they came from the bundle or were already held by the fields. If either is missing,
     * both are fetched again.
     */
    private void restoreFields(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mModelDataset = (ErpDataset) savedInstanceState.getSerializable(STATE_DATASET);
            //noinspection unchecked
            mModelFields = (HashMap<String, ErpField>) savedInstanceState.getSerializable(STATE_FIELDS);
        }

        if (mModelDataset != null && mModelFields != null) {
            initView();
        } else {
            fetchDataset();
        }
    }

    /**
     * The dataset name comes from the sync type. The callback sets both model fields before
     * initView, so that they and the list update together.
     */
    private void fetchDataset() {
        CacheDataHelper.getInstance().loadDatasetDefinition(getActivity(), getModel(), null,
                getSyncType().getDatasetName(), null, new CacheDataHelper.DatasetLoadListener() {
                    @Override
                    public void datasetLoaded(ErpDataset dataSet, HashMap<String, ErpField> fields) {
                        mModelDataset = dataSet;
                        mModelFields = fields;
                        initView();
                    }
                });
    }

    /**
     * Returns without touching the list when no SyncModelEntity exists for this type and model.
     * Otherwise it builds a fresh adapter and listeners on every call instead of updating the old
     * ones, and shows the empty label when no mappings exist.
     */
    private void initView() {
        SyncModelEntity model = mModelDao.getSyncModel(getSyncType(), getModel());
        if (model == null) return;

        mFields = mFieldDao.getSyncFields(model);
        List<SyncField> items = new ArrayList<>();

        for (SyncFieldEntity entity : mFields) {
            items.add(new SyncField(entity, getActivity()));
        }

        mAdapter = new SimpleAdapter<>(getActivity(), items);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemLongClickListener(createItemLongClickListener());
        mListView.setOnItemClickListener(createItemEditListener());
        mNoItemsLabel.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private AdapterView.OnItemClickListener createItemEditListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        };
    }

    private AdapterView.OnItemLongClickListener createItemLongClickListener() {
        return new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // The row object carries its entity, so deletion removes exactly the stored
                // mapping shown in that row.
                final SyncField item = (SyncField) mAdapter.getItem(position);
                List<String> options = new ArrayList<>();
                options.add(getString(R.string.format_delete_sync_field, item.mEntity.getFieldTitle()));

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(null);
                // The dialog has a single option, so any tap on an item deletes the mapping and
                // reloads the list. A delete failure is logged and the dialog stays open.
                builder.setItems(options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            mFieldDao.delete(item.mEntity);
                            initView();
                            dialog.dismiss();
                        } catch (SQLException se) {
                            Log.e("mERP", "Unable to remove field.", se);
                        }
                    }
                });
                builder.create().show();
                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                return true;
            }
        };
    }

    private String getModel() {
        return getArguments().getString(PARAM_SYNC_MODEL);
    }

    private SyncType getSyncType() {
        return (SyncType) getArguments().getSerializable(PARAM_SYNC_TYPE);
    }

    /**
     * Null until the dataset has been restored or loaded.
     */
    public ErpDataset getModelDataset() {
        return mModelDataset;
    }

    /**
     * One list row per stored mapping. Its title is the field title, and its subtitle is the label
     * of the mapped target. When a secondary type matches, that label replaces the primary one, so
     * phone_v2 with TYPE_MOBILE shows the mobile label. An unknown or empty MIME type leaves the
     * subtitle null.
     */
    private class SyncField extends SimpleAdapterItem {
        private final SyncFieldEntity mEntity;

        public SyncField(SyncFieldEntity entity, Context context) {
            super(entity.getFieldTitle(), null);

            mEntity = entity;

            if (!ValueHelper.isEmpty(entity.getMimeType())) {
                // The lookup uses the merged map, so targets that exist only in a type filter,
                // such as the photo or DTSTART, still get a label.
                Integer mimeNameRes = getAllMimeTypes().get(entity.getMimeType());
                if (mimeNameRes != null) {

                    String mimeNameStr = context.getString(mimeNameRes);

                    // Check secondary MIME type
                    List<Pair<Integer, Integer>> secondaryTypes = CONTACT_SECONDARY_MIME_TYPES.get(entity.getMimeType());
                    if (secondaryTypes != null && !secondaryTypes.isEmpty()) {
                        for (Pair<Integer, Integer> secondaryType : secondaryTypes) {
                            if (mEntity.getSecondaryMimeType() == secondaryType.first.intValue()) {
                                mimeNameStr = context.getString(secondaryType.second);
                                break;
                            }
                        }
                    }

                    setSubTitle(mimeNameStr);
                }
            }
        }
    }

    /**
     * Any sync type other than CONTACTS uses the calendar tables.
     */
    private HashMap<String, Integer> getMimeTypes() {
        return getSyncType() == SyncType.CONTACTS ? CONTACT_MIME_TYPES : CALENDAR_MIME_TYPES;
    }

    /**
     * Builds a new map on each call, merging the defaults with every filter list. Keys shared by
     * several type entries carry the same label, so overwriting during the merge loses nothing.
     */
    private HashMap<String, Integer> getAllMimeTypes() {
        HashMap<String, Integer> all = new HashMap<>();
        all.putAll(getMimeTypes());
        for (HashMap<String, Integer> types : getMimeTypeFilters().values()) {
            all.putAll(types);
        }

        return all;
    }

    private HashMap<ErpFieldType, HashMap<String, Integer>> getMimeTypeFilters() {
        return getSyncType() == SyncType.CONTACTS ? CONTACT_FIELD_TYPE_FILTER : CALENDAR_FIELD_TYPE_FILTER;
    }

    /**
     * Caches the dialog's spinners. mime2Group is the container shown or hidden along with the
     * secondary spinner.
     */
    private class DialogHolder {

        private final Spinner fieldSpinner;
        private final Spinner mimeSpinner;
        private final Spinner mime2Spinner;
        private final View mime2Group;

        DialogHolder(View root) {
            fieldSpinner = (Spinner) root.findViewById(R.id.spinner_field_name);
            mimeSpinner = (Spinner) root.findViewById(R.id.spinner_field_mime);
            mime2Spinner = (Spinner) root.findViewById(R.id.spinner_field_mime2);
            mime2Group = root.findViewById(R.id.secondary_mime_type);
        }
    }
}
