/*
 * Syncs records of ERP models into the device contacts store under the "mERP" account. For each
 * model enabled in preferences, the sync first makes sure a contact group exists for the model and
 * loads the model's field descriptions. It then pages through the records ten at a time, updating
 * raw contacts already linked to a record id and inserting the rest. Raw contacts carry the record
 * name, id and model in SYNC1, SYNC2 and SYNC3, and each mapped data row carries its field name in
 * SYNC4; later syncs find existing rows through these columns. One builder method turns field
 * values into contact data rows for both the insert and update paths, and a preference flag marks
 * the run as in progress.
 */
package com.bririzo.merp.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bririzo.merp.R;
import com.bririzo.merp.orm.DatabaseHelper;
import com.bririzo.merp.orm.dao.SyncFieldDao;
import com.bririzo.merp.orm.dao.SyncModelDao;
import com.bririzo.merp.orm.entity.SyncFieldEntity;
import com.bririzo.merp.orm.entity.SyncModelEntity;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpFieldsResponse;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.remote.dto.response.model.StringPair;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.ValueHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ErpContactsSyncAdapter extends AbstractThreadedSyncAdapter {
    private SyncModelDao mModelDao;
    private SyncFieldDao mFieldDao;

    public ErpContactsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // Gets the shared ORMLite helper for this context; if fetching either DAO throws, the
        // error is logged and mModelDao and mFieldDao stay null.
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            mModelDao = helper.getSyncModelDao();
            mFieldDao = helper.getSyncFieldDao();
        } catch (Exception e) {
            AnalyticsUtil.shared().logError("Unable to get dao", e);
        }
    }

    /**
     * Perform sync process
     */
    @Override
    public void onPerformSync(Account account, Bundle bundle, String s, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        Log.d("mERP", "Sync contacts...");
        Context context = getContext();
        // This literal key equals SyncType.CONTACTS.getSyncKey(). The flag is cleared when this
        // method ends, also when a model fails.
        ErpPreference.setSyncInProgress(context, "SYNC_CONTACTS_IN_PROGRESS", true);

        try {
        // getting models from database, skipping those that are not enabled for sync
        final List<SyncModelEntity> enabledModels = new ArrayList<SyncModelEntity>();
        // Models are filtered before any syncing starts, so the enabled check uses the preference
        // state at the start of the run; a model disabled while the run is going is still synced.
        for (SyncModelEntity model : mModelDao.getSyncModels(SyncType.CONTACTS)) {
            if (ErpPreference.isSyncModelEnabled(context, model.getModel())) {
                enabledModels.add(model);
            }
        }

        // Models are synced one after another in DAO order, each announced by a progress broadcast
        // with its title. An exception thrown while syncing one model leaves this loop, skipping
        // the remaining models; only the finally block runs.
        for (SyncModelEntity modelEntity : enabledModels) {
            Log.d("mERP", "Start sync: " + modelEntity.getModel());
            BroadcastUtil.sendProgressBroadcast(context, context.getString(R.string.format_start_sync_contact, modelEntity.getTitle()), SyncType.CONTACTS);
            syncAccountsForGroup(modelEntity);
            Log.d("mERP", "Sync finished: " + modelEntity.getModel());
        }
        } finally {
            ErpPreference.setSyncInProgress(context, "SYNC_CONTACTS_IN_PROGRESS", false);
        }
    }

    /**
     * Sync group accounts with specified model in DB
     *
     * @param modelEntity model which data will be synced
     */
    private void syncAccountsForGroup(final SyncModelEntity modelEntity) {
        final Context context = getContext();
        // load fields and load accounts synchronously one by one
        final long groupId = createGroup(modelEntity.getTitle(), modelEntity.getModel(), context.getContentResolver());
        final ErpDataService dataService = ErpService.getInstance().getDataService();
        // acceptableFields keeps the DAO list order and drives the mapping into contact rows,
        // while the set built from it only names the fields to request, collapsing duplicate field
        // names.
        final List<SyncFieldEntity> acceptableFields = mFieldDao.getSyncFields(modelEntity);
        final HashSet<String> fields = new HashSet<String>();
        for (SyncFieldEntity fieldEntity : acceptableFields) {
            fields.add(fieldEntity.getFieldName());
        }

        // The handler receives the model's field descriptions keyed by field name and pages
        // through the records from inside onSuccess, so no records are loaded unless the field
        // request succeeds.
        dataService.loadModelFields(modelEntity.getModel(), null, new JsonResponseHandler<ErpFieldsResponse>() {
            @Override
            public void onSuccess(ErpFieldsResponse response) {
                // A new controller per model starts at offset 0 with page size 10;
                // batchRecordLoading advances it and returns true while more pages remain, so the
                // empty-bodied loop handles one page per pass. With 25 records the passes use
                // offsets 0, 10 and 20.
                final ErpPageController pageController = new ErpPageController(0, 10, "");
                while (batchRecordLoading(modelEntity, groupId, response.getResult(), fields, acceptableFields, pageController)) ;
            }
        }, false);

    }

    /**
     * Loads one page of records for the model, merges it into the contacts store and reports
     * whether another page should be requested. haveMoreRecords is set inside the response handler
     * and read right after loadData returns, so it only reports a later page when the handler has
     * run by then. pageController is shared with the caller and its offset is changed here.
     */
    private boolean batchRecordLoading(final SyncModelEntity modelEntity, final long groupId, final HashMap<String, ErpField> dataset, final HashSet<String> set, final List<SyncFieldEntity> acceptableFields, final ErpPageController pageController) {
        final Context context = getContext();
        final AtomicBoolean haveMoreRecords = new AtomicBoolean(false);

        // fetch data of fields
        ErpService.getInstance().getDataService().loadData(modelEntity.getModel(), set, null, null,
                pageController, new JsonResponseHandler<ErpDataResponse>() {
                    @Override
                    public void onSuccess(final ErpDataResponse response) {
                        Log.d("mERP", "Fetch successful: " + response);


                        // Maps the ERP record id (SYNC2) to the raw contact _ID for live raw
                        // contacts of this account and model. The map is rebuilt for each page, so
                        // contacts inserted on earlier pages are treated as updates. If two raw
                        // contacts share one record id, the one read last wins.
                        final HashMap<Long, Long> erpIdMapping = new HashMap<Long, Long>();
                        final ContentResolver contentResolver = context.getContentResolver();
                        final Cursor cursor =
                                contentResolver.query(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                                                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, "mERP")
                                                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.bririzo.merp.warehouse.lifetime").build(),
                                        new String[]{ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SYNC1, ContactsContract.RawContacts.SYNC2, ContactsContract.RawContacts.SYNC3},
                                        ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=? AND " + ContactsContract.RawContacts.SYNC3 + "=? AND " + ContactsContract.RawContacts.DELETED + "=?",
                                        new String[]{"mERP", "com.bririzo.merp.warehouse.lifetime", modelEntity.getModel(), "0"},
                                        null);

                        while (cursor.moveToNext()) {
                            if (!modelEntity.getModel().equals(cursor.getString(3))) continue;
                            // Column 2 is SYNC2 and column 0 is _ID, following the projection
                            // order.
                            erpIdMapping.put(cursor.getLong(2), cursor.getLong(0));
                        }
                        cursor.close();

                        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                        try {
                            // Records are written one at a time, and each add or update applies
                            // its own batch. A failure inside that batch is logged there and the
                            // loop continues, while an exception thrown outside it ends the loop
                            // for the rest of this page.
                            for (int i = 0, len = response.getResult().getRecords().size(); i < len; i++) {
                                // Progress counts from the page offset: the fourth record of the
                                // page at offset 10 reports 13 of the total length.
                                BroadcastUtil.sendProgressBroadcast(context,
                                        context.getString(R.string.format_sync_contact, modelEntity.getTitle(), pageController.getOffset() + i, response.getResult().getLength()),
                                        SyncType.CONTACTS);
                                final ErpRecord record = response.getResult().getRecords().get(i);

                                final ErpId id = record.getId();

                                // Records already linked to a raw contact are updated in place;
                                // any other id creates a new raw contact in this model's group.
                                if (erpIdMapping.containsKey(id.longValue())) {
                                    // update
                                    Log.d("mERP", "Update record: " + id);
                                    updateContact(erpIdMapping.get(id.longValue()), dataset, acceptableFields, record, context);
                                } else {
                                    // insert
                                    addContact(modelEntity, groupId, dataset, acceptableFields, record, context);
                                }
                            }
                            if (operations.size() > 0) {
                                contentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
                            }
                        } catch (Exception e) {
                            Log.e("mERP", "Failed to sync group.", e);
                        }

                        // fetch other accounts of this group
                        final ErpDataResponse.ErpData result = response.getResult();
                        // Another page is requested while offset plus page size is below the
                        // total. With a total of 25 and a limit of 10, offset 0 gives 10 < 25 and
                        // offset 10 gives 20 < 25, while offset 20 gives 30 and stops. The offset
                        // grows by the number of records actually returned, not by the limit. This
                        // runs after the try block, so a page whose records failed still advances.
                        if (pageController.getLimit() + pageController.getOffset() < result.getLength()) {
                            pageController.setOffset(pageController.getOffset() + result.getRecords().size());
                            haveMoreRecords.set(true);
                        }
                    }
                }, false);
        return haveMoreRecords.get();
    }

    /**
     * Create group if it is not exist.
     *
     * @param groupName the name of the group
     * @param groupCode the model name
     * @param resolver  content resolver instance
     * @return Id of the group
     */
    private static long createGroup(final String groupName, final String groupCode, final ContentResolver resolver) {
        // Looks up a group of this account whose SYNC1 holds the model name, so each model maps to
        // one group across runs.
        Cursor cursor = resolver.query(
                ContactsContract.Groups.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.Groups.ACCOUNT_NAME, "mERP")
                        .appendQueryParameter(ContactsContract.Groups.ACCOUNT_TYPE, "com.bririzo.merp.warehouse.lifetime").build(),
                new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.SYNC1},
                ContactsContract.Groups.ACCOUNT_NAME + "=? AND " + ContactsContract.Groups.ACCOUNT_TYPE + "=? AND " + ContactsContract.Groups.SYNC1 + "=?",
                new String[]{"mERP", "com.bririzo.merp.warehouse.lifetime", groupCode},
                null);

        // Returns the first matching group id at once; the cursor is closed on both the return
        // path and the fall-through path.
        while (cursor.moveToNext()) {
            final long groupId = cursor.getLong(0);
            cursor.close();
            return groupId;
        }
        cursor.close();

        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // When no group exists, inserts one visible group tagged with the model name in SYNC1 so
        // the lookup above finds it on later runs.
        final ContentProviderOperation.Builder groupBuilder = ContentProviderOperation.newInsert(ContactsContract.Groups.CONTENT_URI);
        groupBuilder.withValue(ContactsContract.Groups.ACCOUNT_NAME, "mERP")
                .withValue(ContactsContract.Groups.ACCOUNT_TYPE, "com.bririzo.merp.warehouse.lifetime")
                .withValue(ContactsContract.Groups.TITLE, groupName)
                .withValue(ContactsContract.Groups.GROUP_VISIBLE, 1)
                .withValue(ContactsContract.Groups.SYNC1, groupCode);
        operations.add(groupBuilder.build());
        try {
            final ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, operations);
            Log.d("mERP", "Created group: " + Arrays.toString(results));
            // The new row id is parsed from the URI of the single result; an empty result array or
            // a batch that throws falls through to -1.
            if (!ValueHelper.isEmpty(results)) {
                return ContentUris.parseId(results[0].uri);
            }
        } catch (Exception e) {
            Log.e("mERP", "Something went wrong during creation! ", e);
        }
        return -1;
    }

    /**
     * Update contact with ID specified by parameter
     *
     * @param rawContactId ID to be updated
     * @param dataSet      description of model
     * @param fields       array of fields to be mapped with
     * @param record       data of object
     */
    private static void updateContact(final long rawContactId, final HashMap<String, ErpField> dataSet, final List<SyncFieldEntity> fields, final ErpRecord record, final Context context) {
        // Builds one batch of data-row operations for an existing raw contact and applies it in a
        // single call; errors are logged, not thrown.
        final ArrayList<ContentProviderOperation> cpList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder cpb;

        // name is excluded up front because the display name is written only when the contact is
        // inserted. Each processed field name is added afterwards, even when no operation results,
        // so a field listed twice is mapped only once.
        List<String> excludeFields = new ArrayList<String>();
        excludeFields.add("name");
        for (SyncFieldEntity field : fields) {
            if (excludeFields.contains(field.getFieldName())) continue;

            // Passing the real raw contact id makes the builder update, insert or delete the row
            // tagged with this field, instead of using a back reference.
            cpb = createFieldBuilder(field, dataSet, record, rawContactId, context);
            if (cpb != null) cpList.add(cpb.build());
            excludeFields.add(field.getFieldName());
        }
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, cpList);
        } catch (Exception e) {
            Log.e("mERP", "Something went wrong during update! " + e);
        }
    }

    /**
     * Adding new contact.
     *
     * @param model   description of model
     * @param groupId identifier of group to be added
     * @param dataSet description of model
     * @param fields  array of fields to be mapped with
     * @param record  data of object
     */
    private static void addContact(final SyncModelEntity model, final long groupId, final HashMap<String, ErpField> dataSet, final List<SyncFieldEntity> fields, final ErpRecord record, final Context context) {
        Log.d("mERP", "Add contact: " + record);
        final ArrayList<ContentProviderOperation> cpList = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder cpb = null;

        // getting name and id from the object
        final String titleName = (String) record.get("name");
        final ErpId id = record.getId();

        // The raw contact insert must stay first in cpList, because the name, group and field rows
        // take their RAW_CONTACT_ID from the result at index 0. SYNC2 and SYNC3 hold the record id
        // and model that batchRecordLoading matches on to choose between update and insert.
        cpb = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
        cpb.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, "mERP")
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.bririzo.merp.warehouse.lifetime")
                .withValue(ContactsContract.RawContacts.SYNC1, titleName)
                .withValue(ContactsContract.RawContacts.SYNC2, id.longValue())
                .withValue(ContactsContract.RawContacts.SYNC3, model.getModel())
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE, ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT);
        cpList.add(cpb.build());

        // The display name row uses the same name that is stored in SYNC1.
        cpb = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        cpb.withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, titleName);
        cpList.add(cpb.build());

        // Joins the new contact to the model's group returned by createGroup.
        cpb = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        cpb.withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
        cpList.add(cpb.build());

        // Same exclusion rule as in updateContact: the name field is skipped because the
        // structured name row above already holds it.
        List<String> excludeFields = new ArrayList<String>();
        excludeFields.add("name");
        for (SyncFieldEntity field : fields) {
            if (excludeFields.contains(field.getFieldName())) continue;

            // 0L tells createFieldBuilder the contact is new, so its rows are inserted with a back
            // reference to index 0 and no existing row is queried or deleted.
            cpb = createFieldBuilder(field, dataSet, record, 0L, context);
            if (cpb != null) cpList.add(cpb.build());
            excludeFields.add(field.getFieldName());
        }

        // All rows of one contact go into a single batch; if it throws, the error is logged and
        // the record gets no rows from this call.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, cpList);
        } catch (Exception e) {
            Log.e("mERP", "Something went wrong during creation! " + e);
        }
    }

    /**
     * Turns one mapped field of a record into a contacts data-row operation. It returns null when
     * the field has no description in dataSet, or when a new contact has nothing to write. The
     * value comes from the field type, and the target row from rawContactId, where below 1 means a
     * contact inserted in the same batch. The MIME type chooses the contact columns, and each
     * written row is tagged with the field name in SYNC4.
     */
    private static ContentProviderOperation.Builder createFieldBuilder(final SyncFieldEntity field, final HashMap<String, ErpField> dataSet, final ErpRecord record, long rawContactId, Context context) {
        final String fieldName = field.getFieldName();
        ErpField erpField = dataSet.get(fieldName);
        String fieldValue = null;
        ContentProviderOperation.Builder builder = null;
        final ContentResolver contentResolver = context.getContentResolver();

        if (erpField != null) {
            // selecting value to field
            switch (erpField.getFieldType()) {
                case CHAR:
                case TEXT:
                case HTML:
                    fieldValue = ValueHelper.dataToString(record.get(fieldName));
                    break;
                // Binary values stay as the transferred string; the Photo branch below decodes
                // that string as base64.
                case BINARY:
                    fieldValue = ValueHelper.dataToString(record.get(fieldName));
                    break;
                // Selection values map a stored key to its label: with the pair (a, Alpha) and
                // data a, the value is Alpha. A key with no matching pair leaves the value null,
                // which counts as empty below.
                case SELECTION:
                    Object data = record.get(fieldName);
                    if (erpField.getSelection() != null) {
                        for (StringPair pair : erpField.getStringSelection()) {
                            if (pair.getKey().equals(data)) {
                                fieldValue = pair.getValue();
                                break;
                            }
                        }
                    }
                    break;
                // Relational values are converted to a single string by ValueHelper.getToOneValue.
                case MANY_2_ONE:
                case ONE_2_ONE:
                    fieldValue = ValueHelper.getToOneValue(record.get(fieldName));
                    break;
                // Other field types give no value, so they never write a row; on an existing
                // contact they delete any row tagged with this field.
                default:
                    break;
            }

            final String mimeType = field.getMimeType();
            if (!ValueHelper.isEmpty(fieldValue) && !ValueHelper.isEmpty(mimeType)) {
                // A value below 1 means the raw contact is being inserted in the same batch, so
                // the row links to it through the back reference to operation 0.
                if (rawContactId < 1L) {
                    builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                    builder.withValueBackReference(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, 0);
                } else {
                    // For an existing contact, looks up the data row tagged with this field name
                    // in SYNC4, so repeated syncs update that row instead of adding a copy; the
                    // first match is used.
                    final Cursor cursor = contentResolver
                            .query(ContactsContract.Data.CONTENT_URI.buildUpon()
                                            .appendQueryParameter(ContactsContract.Data.SYNC4, fieldName)
                                            .appendQueryParameter(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, Long
                                                    .toString(rawContactId)).build(),
                                    new String[]{ContactsContract.Data._ID, ContactsContract.Data.SYNC4},
                                    ContactsContract.Data.SYNC4 + " =? AND " + ContactsContract.RawContacts.Data.RAW_CONTACT_ID + " =?",
                                    new String[]{fieldName, Long.toString(rawContactId)}, null);

                    if (cursor.moveToNext()) {
                        Log.d("mERP", "Update field \"" + fieldName + "\" for exist record: " + rawContactId);
                        builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
                        builder.withSelection(ContactsContract.Data._ID + " = ?", new String[]{Long.toString(cursor.getLong(0))});
                    } else {
                        Log.d("mERP", "Insert field \"" + fieldName + "\" for exist record: " + rawContactId);
                        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                        builder.withValue(ContactsContract.RawContacts.Data.RAW_CONTACT_ID, rawContactId);
                    }
                    cursor.close();
                }

                // Phone TYPE 0 is the custom type, labelled with the ERP field name. A nonzero
                // secondary MIME type from the field entity is used directly as the phone TYPE.
                if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                    if (field.getSecondaryMimeType() == 0) {
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 0);
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, erpField.getName());
                    } else {
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, field.getSecondaryMimeType());
                    }
                    builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, fieldValue);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                    builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                    // The email, website, organization, IM, nickname and postal rows likewise use
                    // type 0 with the ERP field name as the label.
                    builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, 0);
                    builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, erpField.getName());
                    builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, fieldValue);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                    builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, 0);
                    builder.withValue(ContactsContract.CommonDataKinds.Website.LABEL, erpField.getName());
                    builder.withValue(ContactsContract.CommonDataKinds.Website.URL, fieldValue);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                    builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, fieldValue);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                    builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                    builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, 0);
                    builder.withValue(ContactsContract.CommonDataKinds.Organization.LABEL, erpField.getName());
                    builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, fieldValue);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
                    builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
                    builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE, 0);
                    builder.withValue(ContactsContract.CommonDataKinds.Im.LABEL, erpField.getName());
                    builder.withValue(ContactsContract.CommonDataKinds.Im.DATA, fieldValue);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
                    builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
                    builder.withValue(ContactsContract.CommonDataKinds.Nickname.TYPE, 0);
                    builder.withValue(ContactsContract.CommonDataKinds.Nickname.LABEL, erpField.getName());
                    builder.withValue(ContactsContract.CommonDataKinds.Nickname.DATA, fieldValue);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)) {
                    builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                    builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, fieldValue);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                    builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
                    builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 0);
                    builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, erpField.getName());
                    builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, fieldValue);
                } else if (mimeType.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                    // The photo string is decoded from base64 and re-encoded as PNG at quality
                    // 100. If decoding or compressing throws, the error is logged and the row is
                    // written without photo bytes.
                    builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    try {
                        final Bitmap bitmap = ErpDataService.base64ToBitmap(fieldValue);
                        final ByteArrayOutputStream blob = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, blob);
                        builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, blob.toByteArray());
                    } catch (Exception e) {
                        AnalyticsUtil.shared().logError("Unable to parse base64 image.", e);
                    }
                }

                // The SYNC4 tag is set on both inserts and updates; the lookup above and the
                // delete below both match on it.
                builder.withValue(ContactsContract.Data.SYNC4, fieldName);
            }
            // On an existing contact, a field that yields no row, because its value or MIME type
            // is empty, deletes the row tagged with its name, so a value cleared in the ERP
            // disappears from the contact. A new contact simply gets no row.
            if (rawContactId > 0L && builder == null) {
                Log.d("mERP", "Delete field \"" + fieldName + "\" for exist record: " + rawContactId);
                builder = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
                builder.withSelection(ContactsContract.Data.SYNC4 + " = ? AND " + ContactsContract.RawContacts.Data.RAW_CONTACT_ID + " = ?", new String[]{fieldName, Long.toString(rawContactId)});
            }
        }
        return builder;
    }
}
