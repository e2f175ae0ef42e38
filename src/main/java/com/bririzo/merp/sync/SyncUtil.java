/*
 * Manages the device account used for this app's sync, asks the platform to run syncs, and clears
 * synced contact data. Sync requests get the account through getAccount, which reuses the account
 * named ACCOUNT_NAME or creates it, and pass it with their extras to ContentResolver.requestSync.
 * enableAutoSync keeps its alarm manager and pending intent in static fields, so cancelAutoSync
 * only has an alarm to cancel after enableAutoSync has run in the same process.
 * fetchAcceptableFields filters a model's field map down to the names of supported types.
 */
package com.bririzo.merp.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.bririzo.merp.remote.dto.response.model.ErpField;
import com.bririzo.merp.util.ValueHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

public class SyncUtil {
    public static final String ACCOUNT_NAME = "mERP";
    public static final String CONTACTS_AUTHORITY = "com.android.contacts";
    public static final String CALENDAR_AUTHORITY = "com.android.calendar";

    private static AlarmManager alarmManager;
    private static PendingIntent alarmIntent;

    /**
     * Registers the account with no password or user data and makes it syncable for the authority
     * equal to the app package name; addAccountExplicitly returns false when the account already
     * exists or cannot be added, and null is returned then.
     */
    public static Account createAccount(Context context) {
        Account account = new Account(
                ACCOUNT_NAME,
                "com.bririzo.merp.warehouse.lifetime");
        AccountManager accountManager =
                (AccountManager) context.getSystemService(
                    Context.ACCOUNT_SERVICE);

        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, context.getPackageName(), 1);
        } else {
            account = null;
        }

        return account;
    }

    /**
     * Each call overwrites the static alarm fields, and because the pending intent matches earlier
     * ones, setRepeating replaces any alarm already set with it instead of adding another. For
     * periodInMinutes 15 the first broadcast comes 15 minutes from now and then every 900000 ms.
     */
    public static void enableAutoSync(Context context, int periodInMinutes) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmReceiver = new Intent(context, AutoSyncAlarmReceiver.class);
        // Request code 0 and the same flags mean every call refers to the same broadcast for this
        // receiver, so cancel matches it. Android 12+ requires the mutability flag.
        alarmIntent = PendingIntent.getBroadcast(
                context, 0, alarmReceiver, PendingIntent.FLAG_IMMUTABLE);

        final Calendar TIME = Calendar.getInstance();

        TIME.setTimeInMillis(System.currentTimeMillis());
        TIME.add(Calendar.MINUTE, periodInMinutes);

        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                // first trigger after one period
                TIME.getTimeInMillis(),
                // trigger interval
                periodInMinutes * 60000,
                alarmIntent
        );
    }

    /**
     * Does nothing while the static manager is still null, which holds until enableAutoSync runs
     * in this process.
     */
    public static void cancelAutoSync() {
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }
    }

    /**
     * Expedited asks for the sync to start at once, and manual makes the platform ignore the sync
     * settings and any backoff.
     */
    public static void requestAccountSync(Context context, String authority) {
        Account account = getAccount(context);

        Bundle configBundle = new Bundle();
        configBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        configBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(account, authority, configBundle);
    }

    /**
     * Returns the first account of the app's type whose name equals ACCOUNT_NAME, or a newly
     * created one; the result is null only when that creation fails.
     */
    private static Account getAccount(Context context) {
	Account[] accountList =
	    AccountManager.get(context).getAccountsByType("com.bririzo.merp.warehouse.lifetime");

	Account account = null;

	if (accountList != null && accountList.length > 0) {
	    for (Account potentialAccount : accountList) {
		if (ACCOUNT_NAME.equals(potentialAccount.name)) {
		    account = potentialAccount;
		    break;
		}
	    }
	}

        if (account == null) {
            account = SyncUtil.createAccount(context);
        }

        return account;
    }

    /**
     * When ValueHelper.isEmpty reports the map empty, the set stays empty and "id" is not added
     * even with includeId true. Otherwise each field whose type is a listed case adds its name,
     * and fields of other types are left out; with includeId true and one CHAR and one DATE field,
     * the result holds both names plus "id".
     */
    public static HashSet<String> fetchAcceptableFields(HashMap<String, ErpField> fields, boolean includeId) {
        HashSet<String> acceptableFieldSet = new HashSet<String>();

        if (ValueHelper.isEmpty(fields)) {
            return acceptableFieldSet;
        }

        ErpField field;
        for (String fieldName : fields.keySet()) {
            field = fields.get(fieldName);

            switch (field.getFieldType()) {
                case CHAR:
                case TEXT:
                case HTML:
                case SELECTION:
                case DATE:
                case DATE_TIME:
                case MANY_2_ONE:
                case ONE_2_ONE:
                case BINARY:
                    acceptableFieldSet.add(fieldName);
                    break;
                default:
                    //Not supported
                    break;
            }
        }

        if (includeId) {
            acceptableFieldSet.add("id");
        }

        return acceptableFieldSet;
    }

    public static void removeGroupData(Context context, String modelName, boolean removeGroup) {

        ContentResolver resolver = context.getContentResolver();

        // Groups are tied to a model through the SYNC1 column, so this selects every group whose
        // SYNC1 equals modelName.
        Cursor cur = resolver.query(ContactsContract.Groups.CONTENT_URI, new String[]{
                        ContactsContract.Groups._ID,
                        ContactsContract.Groups.SYNC1
                }, ContactsContract.Groups.SYNC1 + "=?", new String[]{
                        modelName
                }, null);


        while (cur.moveToNext()) {
            Log.d("mERP", "Processing contacts group [" + cur.getString(1) + ":" + cur.getLong(0) + "]");

            long groupId = cur.getLong(0);

            // Membership rows point to the group through GROUP_ROW_ID, and their RAW_CONTACT_ID
            // names the raw contact to delete.
            Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{
                            ContactsContract.Data.RAW_CONTACT_ID
                    }, ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?",
                    new String[]{Long.toString(groupId)}, null);

            ArrayList<ArrayList<ContentProviderOperation>> batches = new ArrayList<ArrayList<ContentProviderOperation>>();
            ArrayList<ContentProviderOperation> currentBatch = new ArrayList<ContentProviderOperation>();
            batches.add(currentBatch);

            while (c.moveToNext()) {
                Log.d("mERP", "Add contact for remove: " + c.getLong(0));

                String where = String.format("%s = ?", ContactsContract.RawContacts._ID);

                // A new batch opens once the current one holds more than 100 operations, so a
                // batch carries up to 101 deletes; 250 members give batches of 101, 101 and 48.
                if (currentBatch.size() > 100) {
                    currentBatch = new ArrayList<ContentProviderOperation>();
                    batches.add(currentBatch);
                }

                // The sync-adapter flag makes the contacts provider remove the rows at once
                // instead of only marking them deleted.
                currentBatch.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build())
                                .withSelection(where, new String[]{Long.toString(c.getLong(0))})
                                .build());
            }
            c.close();

            if (removeGroup) {
                // The group delete goes at the end of the last batch, after every member delete.
                currentBatch.add(ContentProviderOperation.newDelete(ContactsContract.Groups.CONTENT_URI)
                        .withSelection("_id=?", new String[]{
                                Long.toString(groupId)
                        }).build());
            }

            // One try covers all of a group's batches: a failing batch is logged, that group's
            // later batches are skipped, earlier ones stay applied, and the loop moves on to the
            // next group.
            try {
                for (ArrayList<ContentProviderOperation> batch : batches) {
                    ContentProviderResult[] res = resolver.applyBatch("com.android.contacts", batch);
                    Log.d("mERP", "Removed:" + (res != null ? res.length : 0));
                }
            } catch (Exception e) {
                Log.e("mERP", "Something went wrong during deletion! " + e);
            }
        }
        cur.close();
    }

    /**
     * Deletes nothing directly; it requests a calendar sync whose extras carry a clean flag and
     * the model name for the sync adapter.
     */
    public static void removeCalendarData(Context context, String modelName) {
        Account account = getAccount(context);

        Bundle configBundle = new Bundle();
        configBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        configBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        configBundle.putBoolean("SYNC_EXTRA_CLEAN", true);
        configBundle.putString("SYNC_EXTRA_CLEAN_MODEL", modelName);
        ContentResolver.requestSync(account, SyncUtil.CALENDAR_AUTHORITY, configBundle);
    }

    /**
     * Like removeCalendarData, but the delete flag and key let the sync adapter tell a delete from
     * a clean.
     */
    public static void deleteCalendar(Context context, String modelName) {
        Account account = getAccount(context);

        Bundle configBundle = new Bundle();
        configBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        configBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        configBundle.putBoolean("SYNC_EXTRA_DELETE", true);
        configBundle.putString("SYNC_EXTRA_DELETE_MODEL", modelName);
        ContentResolver.requestSync(account, SyncUtil.CALENDAR_AUTHORITY, configBundle);
    }
}
