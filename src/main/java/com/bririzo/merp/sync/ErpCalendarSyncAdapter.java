/*
 * Mirrors records of each configured ERP calendar model into the Android calendar provider,
 * keeping one local calendar per model, tagged with the model name in CAL_SYNC1. onPerformSync
 * either wipes one model's events (and optionally its calendar) when the sync extras ask for it,
 * or runs performSync for every enabled calendar-type model. performSync chains remote calls: form
 * layout, then field metadata, then optional "only my events" criteria built with initPartnerIds,
 * then paged record loads that feed createMeetings. createMeetings maps each record's fields to
 * event columns using the mime type stored for each synced field. It then inserts a new event, or
 * updates the one whose SYNC_DATA1 holds the same remote id. Every provider URI is built on the
 * base that getCalendarUriBase finds by probing two calendar authorities.
 */
package com.bririzo.merp.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.bririzo.merp.R;
import com.bririzo.merp.model.domain.OEDomain;
import com.bririzo.merp.orm.DatabaseHelper;
import com.bririzo.merp.orm.dao.LookupFieldsDao;
import com.bririzo.merp.orm.dao.SyncCalendarSettingsDao;
import com.bririzo.merp.orm.dao.SyncFieldDao;
import com.bririzo.merp.orm.dao.SyncModelDao;
import com.bririzo.merp.orm.entity.SyncCalendarSettings;
import com.bririzo.merp.orm.entity.SyncFieldEntity;
import com.bririzo.merp.orm.entity.SyncModelEntity;
import com.bririzo.merp.remote.ErpDataService;
import com.bririzo.merp.remote.ErpService;
import com.bririzo.merp.remote.JsonResponseHandler;
import com.bririzo.merp.remote.dto.request.ErpPageController;
import com.bririzo.merp.remote.dto.response.ErpDataResponse;
import com.bririzo.merp.remote.dto.response.ErpDatasetResponse;
import com.bririzo.merp.remote.dto.response.ErpFieldsResponse;
import com.bririzo.merp.remote.dto.response.FormDataResponse;
import com.bririzo.merp.remote.dto.response.model.ErpDataset;
import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.remote.dto.response.model.ErpId;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.util.ErpFieldType;
import com.bririzo.merp.ui.util.ViewType;
import com.bririzo.merp.util.AnalyticsUtil;
import com.bririzo.merp.util.BroadcastUtil;
import com.bririzo.merp.util.ErpPreference;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

public class ErpCalendarSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String MODEL_RES_GROUPS = "res.groups";
    private static final String MODEL_HR_EMPLOYEE = "hr.employee";
    private static final String MODEL_RES_PARTNER = "res.partner";
    private static final String MODEL_RES_USERS = "res.users";

    /**
     * The four relation models consulted when events are limited to the current user; res.users is
     * matched by the session user id, the other three by ids read from that user's record.
     */
    public static final String[] USER_MODELS = new String[]{MODEL_RES_GROUPS, MODEL_HR_EMPLOYEE,
            MODEL_RES_PARTNER, MODEL_RES_USERS};

    /**
     * Clean removes only the events of the named model's calendar, while delete also removes the
     * calendar itself; when both flags are set, onPerformSync checks clean first, so only events
     * are removed.
     */
    public static final String SYNC_EXTRA_CLEAN = "SYNC_EXTRA_CLEAN";
    public static final String SYNC_EXTRA_CLEAN_MODEL = "SYNC_EXTRA_CLEAN_MODEL";
    public static final String SYNC_EXTRA_DELETE = "SYNC_EXTRA_DELETE";
    public static final String SYNC_EXTRA_DELETE_MODEL = "SYNC_EXTRA_DELETE_MODEL";

    /**
     * Used for preferences, progress broadcasts and resources such as the calendar color.
     */
    private Context mContext;
    /**
     * Assigned inside a try, so both stay null if the helper throws while returning them; the
     * settings and lookup DAOs are fetched outside that try.
     */
    private SyncModelDao mModelDao;
    private SyncFieldDao mFieldDao;
    private final ContentResolver mContentResolver;
    private final SyncCalendarSettingsDao mSettingsDao;
    private final LookupFieldsDao mLookupDao;

    public ErpCalendarSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mContentResolver = context.getContentResolver();

        DatabaseHelper helper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        try {
            mModelDao = helper.getSyncModelDao();
            mFieldDao = helper.getSyncFieldDao();
        } catch (Exception e) {
            AnalyticsUtil.shared().logError("Unable to get dao.", e);
        }
        mSettingsDao = helper.getSyncCalendarSettingsDao();
        mLookupDao = helper.getLookupFieldsDao();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d("mERP", "Sync calendars started...");

        // The in-progress flag is raised before any work and cleared in the finally block, so it
        // resets even when a sync step throws.
        ErpPreference.setSyncInProgress(mContext, "SYNC_CALENDAR_IN_PROGRESS", true);

        try {
        if(extras.getBoolean(SYNC_EXTRA_CLEAN)){
            String model = extras.getString(SYNC_EXTRA_CLEAN_MODEL);
            performClean(model, false);

        } else if(extras.getBoolean(SYNC_EXTRA_DELETE)){
            String model = extras.getString(SYNC_EXTRA_DELETE_MODEL);
            performClean(model, true);

        } else {
            // Only calendar-type models are loaded, and each one is synced only if its per-model
            // preference is enabled.
            List<SyncModelEntity> models = mModelDao.getSyncModels(SyncType.CALENDAR);
            for (final SyncModelEntity modelEntity : models) {
                if (ErpPreference.isSyncModelEnabled(mContext, modelEntity.getModel())) {
                    performSync(modelEntity);
                }
            }
        }
        } finally {
            ErpPreference.setSyncInProgress(mContext, "SYNC_CALENDAR_IN_PROGRESS", false);
        }
        Log.d("mERP", "Sync calendars finished...");
    }

    private void performSync(final SyncModelEntity modelEntity) {
        // One start message per model; createMeetings sends per-record progress under the same
        // sync type.
        BroadcastUtil.sendProgressBroadcast(mContext,
                mContext.getString(R.string.format_start_sync_calendar),
                SyncType.CALENDAR);

        final ErpDataService dataService = ErpService.getInstance().getDataService();
        // Names of the fields to request for each record; createMeetings later reads their types
        // from the dataset and their target columns from the field DAO.
        final Set<String> fields = mFieldDao.getFieldNames(modelEntity);

        // The form dataset is loaded first because its field definitions, not the model field
        // list, drive the type switch in createMeetings.
        dataService.loadDataset(modelEntity.getModel(), null, ViewType.FORM.getName(), null,
                new JsonResponseHandler<ErpDatasetResponse>() {
                    @Override
                    public void onSuccess(final ErpDatasetResponse datasetResult) {
                        dataService.loadModelFields(modelEntity.getModel(), null,
                                new JsonResponseHandler<ErpFieldsResponse>() {
                            @Override
                            public void onSuccess(ErpFieldsResponse response) {
                                // With no settings row, or with "only my events" off, criteria
                                // stays empty and every record of the model is loaded.
                                SyncCalendarSettings settings = mSettingsDao.getSettings(modelEntity);
                                ArrayList criteria = new ArrayList<>();

                                if(settings != null && settings.isImportOnlyMyEvents()){
                                    Integer userId = ErpService.getInstance().getSession().getUserId();
                                    HashMap<String, ArrayList<ErpId>> relationModels = new HashMap<>();

                                    // res.users is not a key here because such fields match the
                                    // session user id directly; the three lists start empty and
                                    // are filled by initPartnerIds.
                                    relationModels.put(MODEL_RES_GROUPS, new ArrayList<ErpId>());
                                    relationModels.put(MODEL_RES_PARTNER, new ArrayList<ErpId>());
                                    relationModels.put(MODEL_HR_EMPLOYEE, new ArrayList<ErpId>());

                                    // The lists must be filled before the loop below reads them,
                                    // which holds only if initPartnerIds' response handlers have
                                    // run by the time it returns.
                                    initPartnerIds(userId, relationModels);

                                    List<String> lookupNames = new ArrayList<>(mLookupDao.getFieldNames(settings));

                                    List criterias = new ArrayList<>();
                                    for (String fieldName : lookupNames) {
                                        // The lookup field names configured for these settings are
                                        // resolved against the model's field metadata to learn
                                        // each field's relation and type.
                                        ErpField field = response.getResult().get(fieldName);
                                        Object[] related = null;
                                        // For example, a lookup field whose relation is res.users
                                        // becomes an "in" condition on [userId]; a field related
                                        // to res.partner uses the partner ids collected for the
                                        // user; fields with other relations, or whose id list is
                                        // empty, are skipped.
                                        if(MODEL_RES_USERS.equals(field.getRelation())){
                                            related = new Object[]{userId};
                                        } else if(relationModels.containsKey(field.getRelation())) {
                                            ArrayList<ErpId> ids = relationModels.get(field.getRelation());
                                            if (!ValueHelper.isEmpty(ids)) {
                                                related = ids.toArray();
                                            }
                                        }
                                        if (related == null) {
                                            continue;
                                        }

                                        // Only relational field types can hold ids, so other types
                                        // add no condition even when their relation matched.
                                        switch (field.getFieldType()) {
                                            case MANY_2_MANY:
                                            case MANY_2_ONE:
                                            case ONE_2_MANY:
                                            case ONE_2_ONE:
                                                criterias.add(OEDomain.in(fieldName, related));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // The conditions are OR-ed, so a record is loaded when any one
                                    // lookup field points at the user or at one of the user's
                                    // related records.
                                    criteria.addAll(Arrays.asList(OEDomain.or(criterias)));
                                }

                                final ErpPageController pageController = new ErpPageController(0, 10, "");
                                // An AtomicBoolean is used because the anonymous handler can only
                                // write through an effectively final reference; the loop repeats
                                // only if that handler has set it before the condition is checked.
                                final AtomicBoolean haveMoreRecord = new AtomicBoolean(false);
                                do{
                                    dataService.loadData(modelEntity.getModel(), fields, null, criteria, pageController,
                                            new JsonResponseHandler<ErpDataResponse>() {
                                                @Override
                                                public void onSuccess(ErpDataResponse dataResult) {
                                                    // Each page is written to the calendar as soon as it
                                                    // arrives, so events from earlier pages stay even if
                                                    // a later page fails.
                                                    createMeetings(modelEntity, dataResult.getResult(), datasetResult.getResult());

                                                    // The offset advances by the number of records
                                                    // actually returned; for example, with length 25 and
                                                    // pages of 10, 10 and 5 records, the offset goes 10,
                                                    // 20, 25 and the loop stops because 25 is not less
                                                    // than 25.
                                                    pageController.setOffset(pageController.getOffset() + dataResult.getResult().getRecords().size());
                                                    int length = dataResult.getResult().getLength();
                                                    haveMoreRecord.set(pageController.getOffset() < length);
                                                }
                                            }, false);
                                }while (haveMoreRecord.get());
                            }
                        }, false);
                    }
                }, false);
    }

    /**
     * Two chained requests: the field metadata of res.users, then the current user's own record,
     * restricted to the fields whose relation is one of the map's keys; every id found is appended
     * to the list for that relation.
     */
    private void initPartnerIds(final Integer userId, final HashMap<String, ArrayList<ErpId>> relationModels) {
        final ErpDataService dataService = ErpService.getInstance().getDataService();

        dataService.loadModelFields(MODEL_RES_USERS, null, new JsonResponseHandler<ErpFieldsResponse>(true) {
            @Override
            public void onSuccess(ErpFieldsResponse erpFields) {
                final HashMap<String, ErpField> fields = erpFields.getResult();

                final Set<String> fieldNames = new HashSet<>();
                for (String fieldName : fields.keySet()) {
                    ErpField field = fields.get(fieldName);
                    // Keeps only res.users fields that point at groups, partners or employees, so
                    // the form request fetches nothing else.
                    if (relationModels.containsKey(field.getRelation())) {
                        fieldNames.add(fieldName);
                    }
                }

                dataService.loadFormData(MODEL_RES_USERS, ErpId.erpIdWithData(userId), fieldNames, new JsonResponseHandler<FormDataResponse>(true) {
                    @Override
                    public void onSuccess(FormDataResponse formDataResult) {
                        // An empty result leaves every list empty, and performSync then skips the
                        // lookup fields that depend on them.
                        if (formDataResult.getResult().size() > 0) {
                            ErpRecord formValues = formDataResult.getResult().get(0);

                            for (String fieldName : fieldNames) {
                                Object value = formValues.get(fieldName);
                                // Fields with no value, or a Boolean in place of a relation, carry
                                // no id and are skipped.
                                if (value == null || (value instanceof Boolean)) {
                                    continue;
                                }
                                ErpField field = fields.get(fieldName);
                                ArrayList<ErpId> ids = relationModels.get(field.getRelation());
                                if (ids == null) {
                                    continue;
                                }
                                switch (field.getFieldType()) {
                                    // A to-one value is reduced to a single key by
                                    // ValueHelper.getToOneKey.
                                    case MANY_2_ONE:
                                    case ONE_2_ONE:
                                        ErpId key = ValueHelper.getToOneKey(value);
                                        ids.add(key);
                                        break;
                                    case MANY_2_MANY:
                                    case ONE_2_MANY:
                                        // To-many values are read only when they arrive as a list;
                                        // items that cannot be turned into an ErpId are dropped.
                                        if (value instanceof List<?>) {
                                            for (Object itemVal : ((List<?>) value)) {
                                                ErpId erpId = ErpId.erpIdWithData(itemVal);
                                                if (erpId != null) {
                                                    ids.add(erpId);
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }, false);
            }
        }, false);
    }

    /**
     * Removes every event in each calendar of this account whose CAL_SYNC1 equals the model name;
     * when fullClean is true, it then deletes those calendars with the same selection.
     */
    private void performClean(String model, boolean fullClean) {
        Uri calendarUri = Uri.parse(getCalendarUriBase() + "calendars");
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "mERP")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, "com.bririzo.merp.warehouse.lifetime")
                .build();

        Cursor cursor = mContentResolver.query(calendarUri, new String[]{
                        Calendars._ID}, Calendars.ACCOUNT_NAME + "=? AND "
                        + Calendars.ACCOUNT_TYPE + "=? AND "
                        + Calendars.CAL_SYNC1 + "=?",
                new String[]{"mERP", "com.bririzo.merp.warehouse.lifetime", model}, null);

        while (cursor.moveToNext()) {
            long calendarId = cursor.getLong(0);
            // Deletes go through the sync-adapter form of the events URI, which marks the call as
            // coming from the owning sync adapter.
            Uri eventUri = getEventSyncAdapter(Uri.parse(getCalendarUriBase() + "events"));

            int result = mContentResolver.delete(eventUri,
                    Events.CALENDAR_ID + " =?",
                    new String[]{Long.toString(calendarId)});
            Log.d("mERP", "Deleted " + result + " events ...");
        }
        cursor.close();

        // Events are deleted first, calendar by calendar, and only then the calendars themselves,
        // for the delete extra.
        if(fullClean){
            int result = mContentResolver.delete(calendarUri,
                    Calendars.ACCOUNT_NAME + "=? AND "
                            + Calendars.ACCOUNT_TYPE + "=? AND "
                            + Calendars.CAL_SYNC1 + "=?",
                    new String[]{"mERP", "com.bririzo.merp.warehouse.lifetime", model});
            Log.d("mERP", "Deleted " + result + " calendars ...");
        }
    }

    /**
     * Writes one page of records into the model's calendar, which initCalendar finds or creates on
     * every call.
     */
    private void createMeetings(SyncModelEntity modelEntity, ErpDataResponse.ErpData erpData, ErpDataset erpDataset) {
        final long calendarId = initCalendar(modelEntity);

        HashMap<String, ErpField> fields = erpDataset.getFields();
        // Each sync field carries a mime string naming the event column, or the special role, that
        // the record's value fills.
        List<SyncFieldEntity> syncFields = mFieldDao.getSyncFields(modelEntity);

        for (int i = 0; i < erpData.getRecords().size(); i++) {
            // The progress index is zero-based and is counted within the current page only.
            BroadcastUtil.sendProgressBroadcast(mContext,
                    mContext.getString(R.string.format_sync_calendar, i, erpData.getRecords().size()),
                    SyncType.CALENDAR);
            ErpRecord record = erpData.getRecords().get(i);
            Log.d("mERP", "Calendar event: " + record.toMap());

            long id = 0;
            boolean isAllDay = false;
            ContentValues contentValues = new ContentValues();
            // The remote id is stored in SYNC_DATA1 as a number, a string or 0; findLocalEvent
            // converts ids the same way so that later syncs find the row again.
            ErpId erpId = record.getId();
            if(erpId != null && erpId.isNumber()){
                id = erpId.longValue();
                contentValues.put(Events.SYNC_DATA1, id);
            } else if(erpId != null && erpId.isString()){
                String stringId = erpId.stringValue();
                contentValues.put(Events.SYNC_DATA1, stringId);
            } else {
                contentValues.put(Events.SYNC_DATA1, 0);
            }

            contentValues.put(Events.CALENDAR_ID, calendarId);

            // Per-record values are gathered across all fields first, because start, end,
            // duration, all-day and time zone depend on each other when the event times are set
            // below.
            float duration = 0;
            String timeZone = null;
            Date start = null;
            Date end = null;
            String durationStr = null;

            for (SyncFieldEntity syncField : syncFields) {
                String fieldName = syncField.getFieldName();
                String mime = syncField.getMimeType();
                ErpField field = fields.get(fieldName);
                // Fields missing from the form dataset, or of unknown type, cannot be mapped and
                // are ignored.
                if(field == null || field.getFieldType() == ErpFieldType.UNKNOWN){
                    continue;
                }

                switch (field.getFieldType()) {
                    case INTEGER:
                    case INT:
                    case FLOAT:
                    case MONETARY:
                        // Duration is read as fractional hours; for example 26.5 gives day 1, hour
                        // 2, min 30 and "+P1DT2H30M". The string is not stored: it only gates the
                        // computed end below and appears in the log.
                        if ("duration".equals(mime)) {
                            Float f = record.getFloatValue(fieldName, null);
                            if(f != null) {
                                duration = f;
                                int day = (int) (duration / 24);
                                int hour = (int)(duration - day * 24);
                                int min = (int)((duration - day * 24 - hour) * 60);
                                durationStr = "+P" + day + "DT" + hour + "H" + min + "M";
                            }
                        }
                        break;
                    case CHAR:
                    case TEXT:
                        // The first non-empty time zone wins, and the continue skips later
                        // timezone fields. An empty value writes UTC but leaves timeZone empty, so
                        // a later timezone field can still replace it.
                        if("eventTimezone".equals(mime)){
                            if(!ValueHelper.isEmpty(timeZone)){
                                continue;
                            } else {
                                timeZone = record.getStringValue(fieldName);
                                contentValues.put(mime, ValueHelper.isEmpty(timeZone)
                                        ? TimeZone.getTimeZone("UTC").getID() : timeZone);
                            }
                        } else {
                            // Any other text field's mime is used directly as the column name, so
                            // it must name an Events column.
                            contentValues.put(mime, record.getStringValue(fieldName));
                        }
                        break;
                    case BOOLEAN:
                        if("allDay".equals(mime)) {
                            isAllDay = record.getBooleanValue(fieldName);
                        }
                        break;
                    case DATE:
                    case DATE_TIME:
                        // Date and datetime values that ValueHelper cannot convert leave start and
                        // end unchanged.
                        Date date = ValueHelper.dataToDate(record.get(fieldName));
                        if(date != null) {
                            if ("dtstart".equals(mime)) {
                                start = date;
                            }
                            if("dtend".equals(mime)) {
                                end = date;
                            }
                        }
                        break;
                    case SELECTION:
                    case REFERENCE:
                        // Unrecognised availability text maps to EMPTY, whose value 0 equals
                        // Events.AVAILABILITY_BUSY.
                        if("availability".equals(mime)){
                            String avValue = record.getStringValue(fieldName);
                            if(!ValueHelper.isEmpty(avValue)){
                                contentValues.put(mime, AvailabilityMime.get(avValue).mMimeValue);
                            }
                        }
                        // Unrecognised access level text maps to Events.ACCESS_DEFAULT.
                        if("accessLevel".equals(mime)){
                            String levelValue = record.getStringValue(fieldName);
                            if(!ValueHelper.isEmpty(levelValue)){
                                contentValues.put(mime, AccessLevelMime.get(levelValue).mMimeValue);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            // Guarantees an event time zone, which is also the zone used below for adding the
            // duration.
            if(ValueHelper.isEmpty(timeZone)) {
                timeZone = TimeZone.getTimeZone("UTC").getID();
                contentValues.put(Events.EVENT_TIMEZONE, timeZone);
            }

            // With no start, the end is used as the start; if there is an end and no all-day flag,
            // DTEND is then also set to that end, giving a zero-length event.
            if(start != null){
                contentValues.put(Events.DTSTART, start.getTime());
            } else if(end != null){
                contentValues.put(Events.DTSTART, end.getTime());
                start = end;
            }

            // Precedence for the event end is all-day flag, then explicit end, then start plus
            // duration; with none of these, no end column is written.
            if(isAllDay){
                contentValues.put(Events.ALL_DAY, 1);
            } else if(end != null){
                contentValues.put(Events.DTEND, end.getTime());
            } else if(start != null && !ValueHelper.isEmpty(durationStr)){
                // Without an explicit end, derive it from start plus duration
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
                calendar.setTimeInMillis(start.getTime());

                // The whole hours are added first, then the fraction as minutes; for example 1.75
                // adds 1 hour and 45 minutes.
                calendar.add(Calendar.HOUR, (int)duration);
                calendar.add(Calendar.MINUTE, (int)((duration - (int)duration) * 60));

                end = calendar.getTime();

                contentValues.put(Events.DTEND, end.getTime());
            }

            try {
                // Looking up the existing row by calendar and remote id keeps re-syncs from
                // duplicating events; insert or update failures are logged, and the loop moves on
                // to the next record.
                long localId = findLocalEvent(calendarId, erpId);
                String log = " start: " + start + " end: " + end
                        + " duration: " + duration + "(" + durationStr + ") allDay: " + isAllDay;

                if (localId <= 0) {
                    Uri uri = getEventSyncAdapter(Uri.parse(getCalendarUriBase() + "events"));
                    mContentResolver.insert(uri, contentValues);

                    Log.d("mERP", "Insert new event." + log);
                } else {
                    Uri uri = getEventSyncAdapter(Uri.parse(getCalendarUriBase() + "events"));
                    mContentResolver.update(uri, contentValues, Events._ID + " = ?",
                            new String[]{Long.toString(localId)});

                    Log.d("mERP", "Update exist event: " + localId + log);
                }
            } catch (Throwable e) {
                Log.e("mERP", "contentValues not work", e);
            }
        }
    }

    /**
     * Returns the local _ID of the event in this calendar whose SYNC_DATA1 matches the remote id,
     * or -1 if there is none. A null id is searched as "0", matching how createMeetings stores it.
     */
    private long findLocalEvent(long calendarId, ErpId erpId) {
        String sId = "0";
        if(erpId != null) {
            if(erpId.isNumber()) {
                sId = Long.toString(erpId.longValue());
            } else {
                sId = erpId.stringValue();
            }
        }

        long id = -1;

        Uri uri = Uri.parse(getCalendarUriBase() + "events");
        Cursor cursor = mContentResolver.query(uri, new String[]{Events._ID,
                        Events.CALENDAR_ID, Events.SYNC_DATA1},
                Events.CALENDAR_ID + " =? AND " + Events.SYNC_DATA1 + " =?",
                new String[]{Long.toString(calendarId), sId}, null);

        if (cursor != null && cursor.moveToNext()) {
            id = cursor.getLong(0);
        }

        // Closing is wrapped so that a null cursor, or a failing close, cannot escape this lookup.
        try {
            cursor.close();
        } catch (Throwable ignored) {
        }

        return id;
    }

    /**
     * Finds this account's calendar tagged with the model name in CAL_SYNC1, and creates it
     * through createCalendar when none exists.
     */
    private long initCalendar(SyncModelEntity modelEntity) {
        Uri calendarUri = Uri.parse(getCalendarUriBase() + "calendars");
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "mERP")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, "com.bririzo.merp.warehouse.lifetime")
                .build();


        Cursor cursor = mContentResolver.query(calendarUri, new String[]{
                        Calendars._ID,
                        Calendars.CAL_SYNC1}, Calendars.ACCOUNT_NAME + " =? AND "
                        + Calendars.ACCOUNT_TYPE + " =? AND "
                        + Calendars.CAL_SYNC1 + "=?",
                new String[]{"mERP", "com.bririzo.merp.warehouse.lifetime",
                        modelEntity.getModel()}, null);

        long calendarId;
        if (cursor.moveToNext()) {
            calendarId = cursor.getLong(0);
        } else {
            calendarId = createCalendar(modelEntity);
        }
        cursor.close();
        return calendarId;
    }

    /**
     * The new calendar is owned by this account, syncs its events, uses the device's default time
     * zone, and takes its name and display name from the model title.
     */
    private long createCalendar(SyncModelEntity modelEntity) {
        long calendarId;
        ContentValues calendarInfo = new ContentValues();
        calendarInfo.put(Calendars.ACCOUNT_NAME, "mERP");
        calendarInfo.put(Calendars.ACCOUNT_TYPE, "com.bririzo.merp.warehouse.lifetime");
        calendarInfo.put(Calendars.NAME, modelEntity.getTitle());
        calendarInfo.put(Calendars.CALENDAR_DISPLAY_NAME, modelEntity.getTitle());
        calendarInfo.put(Calendars.CALENDAR_COLOR, mContext.getResources().getColor(R.color.bririzo_medium_blue));
        calendarInfo.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        calendarInfo.put(Calendars.OWNER_ACCOUNT, "mERP");
        calendarInfo.put(Calendars.SYNC_EVENTS, 1);
        calendarInfo.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());

        // CAL_SYNC1 holds the model name, which is how initCalendar and performClean later find
        // this calendar.
        calendarInfo.put(Calendars.CAL_SYNC1, modelEntity.getModel());

        try {
            Uri uri = getCalendarSyncAdapter(Uri.parse(getCalendarUriBase() + "calendars"));
            uri = mContentResolver.insert(uri, calendarInfo);
            // The new calendar's id is parsed from the returned URI; a null or empty URI, or any
            // exception, yields -1.
            calendarId = (uri == null || ValueHelper.isEmpty(uri.toString())) ? -1 : ContentUris.parseId(uri);
        } catch (Throwable e) {
            calendarId = -1;
            Log.e("mERP", "contentValues not work", e);
        }
        return calendarId;
    }

    /**
     * Appending CALLER_IS_SYNCADAPTER with the account name and type lets the provider accept
     * writes to sync-adapter columns such as CAL_SYNC1.
     */
    private Uri getCalendarSyncAdapter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "mERP")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, "com.bririzo.merp.warehouse.lifetime")
                .build();
    }

    /**
     * Builds the same query parameters as getCalendarSyncAdapter, here applied to event URIs.
     */
    private Uri getEventSyncAdapter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "mERP")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, "com.bririzo.merp.warehouse.lifetime")
                .build();
    }

    private String getCalendarUriBase() {
        String uriBase = null;
        Uri calendarURI;
        Cursor managedCursor = null;
        try {
            calendarURI = Uri.parse("content://calendar/calendars");
            managedCursor = mContentResolver.query(calendarURI, null,
                    null, null, null);
        } catch (Exception e) {
            Log.e("mERP", "Unable to get calendar cursor", e);
        }

        if (managedCursor != null) {
            uriBase = "content://calendar/";
        } else {
            try {
                calendarURI = Uri.parse("content://com.android.calendar/calendars");
                managedCursor = mContentResolver.query(calendarURI, null,
                        null, null, null);
            } catch (Exception e) {
                Log.e("mERP", "Unable to get calendar cursor", e);
            }

            if(managedCursor != null){
                uriBase = "content://com.android.calendar/";
            }
        }


        // Only the cursor from the probe that succeeded is closed here.
        if(managedCursor != null && !managedCursor.isClosed()) {
            try {
                managedCursor.close();
            } catch(Exception ex){
                Log.e("mERP", "unable to close cursor", ex);
            }
        }

        return uriBase;
    }

    /**
     * Maps the remote availability text to the Events availability constant written into the
     * event.
     */
    private enum AvailabilityMime {
        FREE("free", Events.AVAILABILITY_FREE),
        BUSY("busy", Events.AVAILABILITY_BUSY),
        EMPTY("", 0);

        private final String mValue;
        private final int mMimeValue;

        AvailabilityMime(String value, int mimeValue) {
            mValue = value;
            mMimeValue = mimeValue;
        }

        /**
         * Matching is exact and case-sensitive; a null value also falls through to EMPTY.
         */
        public static AvailabilityMime get(String value) {
            for (AvailabilityMime availability : values()) {
                if (availability.mValue.equals(value)) {
                    return availability;
                }
            }
            return EMPTY;
        }
    }

    /**
     * Maps the remote access level text to the Events access constant written into the event.
     */
    private enum AccessLevelMime {
        PRIVATE("private", Events.ACCESS_PRIVATE),
        PUBLIC("public", Events.ACCESS_PUBLIC),
        CONFIDENTIAL("confidential", Events.ACCESS_CONFIDENTIAL),
        DEFAULT("", Events.ACCESS_DEFAULT);

        private final String mValue;
        private final int mMimeValue;

        AccessLevelMime(String value, int mimeValue) {
            mValue = value;
            mMimeValue = mimeValue;
        }

        /**
         * Matching is exact and case-sensitive; anything unmatched, null included, returns
         * DEFAULT.
         */
        public static AccessLevelMime get(String value) {
            for (AccessLevelMime accessLevel : values()) {
                if (accessLevel.mValue.equals(value)) {
                    return accessLevel;
                }
            }
            return DEFAULT;
        }
    }
}
