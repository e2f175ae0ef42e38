/*
 * Base for barcode-scanning screens: a subclass supplies startScan, passes each scanned barcode to
 * searchItems, and this class searches for matching records and returns the outcome to the caller.
 * searchItems checks for a network connection, then runs an ItemSearchTask with either mProfiles
 * or mSearchProfile and sends the result to notFound, foundMany or foundItem. Every exit sets a
 * result and finishes the activity. Results copy the extras of the starting intent and add either
 * the raw code or the found record. The retry dialogs loop back into startScan or searchItems, so
 * a user can scan or search again any number of times before leaving.
 */
package com.bririzo.merp.ui.scan;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bririzo.merp.R;
import com.bririzo.merp.remote.dto.response.model.ErpRecord;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.scan.util.ItemSearchTask;
import com.bririzo.merp.ui.util.DialogUtil;
import com.bririzo.merp.util.LoadHelper;
import com.bririzo.merp.util.ValueHelper;

import java.util.List;

public abstract class BaseScannerActivity extends ErpBaseUserActivity {


    /**
     * Key under which foundCode returns the scanned code as a string.
     */
    public static final String RESULT_EXTRA_BARCODE = "com.bririzo.merp.ui.scan.RESULT_EXTRA_BARCODE";
    /**
     * Key under which foundItem returns the chosen ErpRecord.
     */
    public static final String RESULT_EXTRA_FOUND_RECORD = "com.bririzo.merp.ui.scan.RESULT_EXTRA_FOUND_RECORD";

    protected String mResourceModel;

    /**
     * The search most recently started by searchItems; each call replaces it with a new task.
     */
    protected ItemSearchTask mSearchTask;
    /**
     * Profile used when mProfiles is null; its code also decides which result the not-found
     * dialog's cancel action returns, so it must be set before that action runs.
     */
    protected ItemSearchTask.SearchProfile mSearchProfile;
    /**
     * When non-null, searchItems searches with this whole array and ignores mSearchProfile.
     */
    protected ItemSearchTask.SearchProfile[] mProfiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Starts or restarts scanning; called when there is no network and from the retry-scan buttons
     * of both dialogs.
     */
    protected abstract void startScan();

    /**
     * OK scans again, the neutral button repeats the search for the same barcode, and the negative
     * button leaves the activity.
     */
    protected void showRetryDialog(final String barcode, String message) {
        DialogUtil.confirmDialog(this)
                .setMessage(message)
                .setOkAction(R.string.dialog_retry_scan, this::startScan)
                .setNeutralAction(R.string.dialog_retry_search, () -> searchItems(barcode))
                .setNegativeAction(() -> {
                    // With profile code 4, cancel returns RESULT_FIRST_USER with the original
                    // extras, so the caller can tell it apart from the plain RESULT_CANCELED that
                    // other profiles return without data.
                    if(mSearchProfile.code == 4) {
                        Intent dataIntent = new Intent();
                        dataIntent.putExtras(getIntent());
                        setResult(RESULT_FIRST_USER, dataIntent);
                    } else  {
                        setResult(RESULT_CANCELED);
                    }
                    finish();
                })
                .show();
    }

    /**
     * Without a connection, a toast is shown and scanning restarts instead of searching.
     */
    protected void searchItems(final String barcode) {
        //-- Searching needs a network connection
        if(!LoadHelper.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.toast_no_internet, Toast.LENGTH_SHORT).show();
            startScan();
            return;
        }

        //-- Check for profiles
        if(mProfiles != null) {
            // Both branches build the same result handling and differ only in passing the profile
            // array or the single profile.
            mSearchTask = new ItemSearchTask(this, barcode, mProfiles) {
                @Override
                protected void onPostExecute(SearchResult result) {
                    // A null result goes to notFound; more than one record opens the pick list;
                    // otherwise the first record is returned directly.
                    if(result == null) {
                        notFound(barcode);
                    } else {
                        if(result.records.size() > 1) {
                            foundMany(barcode, result);
                        } else {
                            foundItem(result.records.get(0), result.code, barcode);
                        }
                    }
                }
            };
        } else {
            mSearchTask = new ItemSearchTask(this, barcode, mSearchProfile) {
                @Override
                protected void onPostExecute(SearchResult result) {
                    if(result == null) {
                        notFound(barcode);
                    } else {
                        if(result.records.size() > 1) {
                            foundMany(barcode, result);
                        } else {
                            foundItem(result.records.get(0), result.code, barcode);
                        }
                    }
                }
            };
        }
        // Nothing is returned here; the outcome arrives later through the onPostExecute override
        // above.
        mSearchTask.execute();
    }

    /**
     * Shows the matching records as a list. The names array has the same order as records, so the
     * clicked index which maps back to the right record.
     */
    protected void foundMany(final String barcode, final ItemSearchTask.SearchResult result) {
        final List<ErpRecord> records = result.records;
        final String[] names = new String[records.size()];

        for(int i = 0; i < records.size(); i++) {

            String name = records.get(i).getDisplayName();
            // Falls back to the technical name when the display name is empty; for example, a
            // record with an empty display name and name "Chair" is listed as "Chair".
            if(ValueHelper.isEmpty(name)) {
                name = records.get(i).getName();
            }
            names[i] = name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.format_found_records_for_barcode, barcode));
        builder.setAdapter(
                new ArrayAdapter<>(this, R.layout.dialog_list_item_pick, names),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen record is returned with the search's result code and the
                        // scanned barcode.
                        foundItem(records.get(which), result.code, barcode);
                    }
                }
        );
        builder.setPositiveButton(R.string.dialog_retry_scan, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startScan();
            }
        });
        builder.setNeutralButton(R.string.dialog_retry_search, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchItems(barcode);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // Turning off back-key cancelling and outside taps leaves only the list and the three
        // buttons as ways out, and each of them acts.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        DialogUtil.showDialog(dialog);
    }

    /**
     * Returns RESULT_OK carrying the extras the activity was started with and the code under
     * RESULT_EXTRA_BARCODE.
     */
    protected void foundCode(String code) {
        Intent intent = new Intent();
        intent.putExtras(getIntent());
        intent.putExtra(RESULT_EXTRA_BARCODE, code);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns RESULT_OK with the starting extras and the record under RESULT_EXTRA_FOUND_RECORD,
     * then finishes; infoCode and searchTerm are not written into the result here.
     */
    protected void foundItem(ErpRecord record, final int infoCode, final String searchTerm) {
        Intent intent = new Intent();
        intent.putExtras(getIntent());
        intent.putExtra(RESULT_EXTRA_FOUND_RECORD, record);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The message includes the barcode, and the dialog allows a retry of the scan or of the
     * search.
     */
    protected void notFound(final String barcode) {
        showRetryDialog(barcode, getString(R.string.toast_format_no_items_found_for_barcode, barcode));
    }

    /**
     * The toolbar home arrow acts like the back key; super is still called and its result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
