/*
 * Lists the RFID tags the reader reports, letting the user start and stop reading, locate one tag,
 * rewrite one tag's EPC or kill tags. Reader callbacks arrive through the RfidListener methods and
 * are posted to the UI thread, where they update a map from EPC to tag state. Each change of that
 * map or of the set of checked EPCs goes through refreshList, which rebuilds the adapter rows and
 * enables the write and kill buttons. Inventory can only start once connected() has arrived.
 * Blocking locate, write and kill calls run in order on one background executor, and their results
 * are posted back to the UI thread.
 */
package com.bririzo.merp.ui.warehouse;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bririzo.merp.R;
import com.bririzo.merp.ui.ErpBaseUserActivity;
import com.bririzo.merp.ui.rfid.handler.RfidHandler;
import com.bririzo.merp.ui.rfid.handler.RfidListener;
import com.bririzo.merp.ui.rfid.handler.impl.RfidHandlerFactory;
import com.bririzo.merp.ui.warehouse.adapters.CheckedRfidTagItemStateAdapter;
import com.bririzo.merp.ui.warehouse.model.CheckedData;
import com.bririzo.merp.ui.warehouse.model.RfidTagItemState;
import com.bririzo.merp.util.RfidTagData;
import com.bririzo.merp.util.SgtinUtils;
import com.bririzo.merp.util.TagData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * RFID processing (home tile "rfid"): reads the tags around the reader (button or the reader's
 * trigger) and lists them with the SGTIN decoded from their EPC. A listed tag can be located; the
 * checked tags can get a new EPC (one tag) or be killed.
 */
public class ProcessingRFIDActivity extends ErpBaseUserActivity
        implements RfidListener, CheckedRfidTagItemStateAdapter.Listener {

    /**
     * Hex digits of a kill password (32 bits).
     */
    private static final int KILL_PASSWORD_HEX_LENGTH = 8;

    /**
     * Created in onCreate and added as a lifecycle observer, then removed in onDestroy; it also
     * gets the first chance at each key event.
     */
    private RfidHandler mHandler;
    private CheckedRfidTagItemStateAdapter mAdapter;
    /**
     * Blocking reader calls (write, locate, kill) run here, one at a time.
     */
    private final ExecutorService mReaderExecutor = Executors.newSingleThreadExecutor();

    /**
     * EPC to newest state. A repeated read replaces the value under the same key, so the tag keeps
     * its first-seen place in the list.
     */
    private final Map<String, RfidTagItemState> mTags = new LinkedHashMap<>();
    /**
     * EPCs ticked in the list. refreshList trims it to the keys of mTags, so it never names a tag
     * that is no longer shown.
     */
    private final Set<String> mChecked = new LinkedHashSet<>();
    /**
     * Set only by connected() and disconnected(); startInventory refuses to run while it is false.
     */
    private boolean mConnected;
    /**
     * Local view of whether reading runs; disconnected() clears it without calling the handler.
     */
    private boolean mInventoryRunning;

    private TextView mStatusText;
    private TextView mCountText;
    private Button mInventoryButton;
    private Button mWriteButton;
    private Button mKillButton;

    /**
     * mLocateDistance is non-null only while a locate dialog is open, so distance callbacks that
     * arrive after it closes are dropped.
     */
    private AlertDialog mLocateDialog;
    private ProgressBar mLocateDistance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processing_rfid);
        setDisplayHomeEnabled(true);
        setTitle(R.string.title_rfid_processing);

        mStatusText = findViewById(R.id.rfid_status);
        mCountText = findViewById(R.id.rfid_count);
        mInventoryButton = findViewById(R.id.btn_rfid_inventory);
        mWriteButton = findViewById(R.id.btn_rfid_write);
        mKillButton = findViewById(R.id.btn_rfid_kill);
        Button clearButton = findViewById(R.id.btn_rfid_clear);

        RecyclerView list = findViewById(R.id.rfid_tag_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new CheckedRfidTagItemStateAdapter(this);
        list.setAdapter(mAdapter);

        // One button toggles reading, and its label follows mInventoryRunning in refreshStatus.
        mInventoryButton.setOnClickListener(v -> {
            if (mInventoryRunning) {
                stopInventory();
            } else {
                startInventory();
            }
        });
        // After clearing, refreshList shows a count of 0 and disables both write and kill, because
        // the checked set is empty.
        clearButton.setOnClickListener(v -> {
            mTags.clear();
            mChecked.clear();
            refreshList();
        });
        mWriteButton.setOnClickListener(v -> showWriteEpcDialog());
        mKillButton.setOnClickListener(v -> showKillDialog());

        // The handler is given this activity, which is also its RfidListener, so tag, trigger,
        // distance and connection events come back to the methods below.
        mHandler = RfidHandlerFactory.create(this, this);
        getLifecycle().addObserver(mHandler);

        // The first status reads "not connected" until the handler reports connected().
        refreshStatus();
        refreshList();
    }

    @Override
    protected void onPause() {
        // Leaving the screen stops reading, and closing the locate dialog makes its dismiss
        // listener queue the stop of locating.
        if (mInventoryRunning) {
            stopInventory();
        }
        if (mLocateDialog != null && mLocateDialog.isShowing()) {
            mLocateDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getLifecycle().removeObserver(mHandler);
        // Stops new work from being accepted once the activity is gone; tasks already queued still
        // run.
        mReaderExecutor.shutdown();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events the reader handler consumes, such as its trigger, do not reach the default
        // handling.
        if (mHandler != null && mHandler.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    //region Inventory

    private void startInventory() {
        // Without a connection the user only sees a toast and the running flag stays false.
        if (!mConnected) {
            Toast.makeText(this, R.string.rfid_reader_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // The flag is set before the call, so refreshStatus shows "reading" and the button shows
        // "stop".
        mInventoryRunning = true;
        mHandler.performInventory();
        refreshStatus();
    }

    private void stopInventory() {
        mInventoryRunning = false;
        mHandler.stopInventory();
        refreshStatus();
    }

    @Override
    public void handleTriggerPress(boolean pressed) {
        // The trigger callback is moved to the UI thread. A press goes through startInventory, and
        // a release stops reading only if it is running.
        runOnUiThread(() -> {
            // Trigger events that arrive while the activity is finishing are ignored.
            if (isFinishing()) return;
            if (pressed) {
                startInventory();
            } else if (mInventoryRunning) {
                stopInventory();
            }
        });
    }

    @Override
    public void connected() {
        runOnUiThread(() -> {
            mConnected = true;
            refreshStatus();
        });
    }

    @Override
    public void disconnected() {
        runOnUiThread(() -> {
            mConnected = false;
            // Reading is treated as stopped, so the button offers "start" again after a reconnect.
            mInventoryRunning = false;
            refreshStatus();
        });
    }

    @Override
    public void handleRfidTagData(List<RfidTagData> tags) {
        // The copy is taken on the calling thread, so the posted task works on its own list even
        // if the caller's list changes after this returns.
        List<RfidTagData> copy = new ArrayList<>(tags);
        runOnUiThread(() -> {
            for (RfidTagData tag : copy) {
                RfidTagItemState old = mTags.get(tag.getTag());
                // Each report adds one read, even within one batch. A tag that appears in three
                // reports shows a count of 3.
                int count = old != null ? old.getReadCount() + 1 : 1;
                // The newest RSSI and decoded data replace the old entry.
                mTags.put(tag.getTag(), new RfidTagItemState(tag.toTagData(), tag.getRssi(), count));
            }
            refreshList();
        });
    }

    @Override
    public void handleTagRelativeDistance(short distance) {
        runOnUiThread(() -> {
            // Null when no locate dialog is open.
            if (mLocateDistance != null) {
                mLocateDistance.setProgress(distance);
            }
        });
    }

    //endregion

    //region List

    private void refreshStatus() {
        // The status shows "not connected", else "reading", else "connected". The button label
        // depends only on the running flag.
        if (!mConnected) {
            mStatusText.setText(R.string.rfid_reader_not_connected);
        } else if (mInventoryRunning) {
            mStatusText.setText(R.string.rfid_reading);
        } else {
            mStatusText.setText(R.string.rfid_reader_connected);
        }
        mInventoryButton.setText(mInventoryRunning ? R.string.rfid_stop_reading : R.string.rfid_start_reading);
    }

    private void refreshList() {
        // Drops checked EPCs that were cleared, rewritten or killed, so the button states match
        // the visible rows.
        mChecked.retainAll(mTags.keySet());
        List<CheckedData<RfidTagItemState>> items = new ArrayList<>();
        for (RfidTagItemState state : mTags.values()) {
            items.add(new CheckedData<>(state, mChecked.contains(state.getTagData().getTag())));
        }
        mAdapter.submitList(items);
        mCountText.setText(getString(R.string.rfid_tag_count_format, mTags.size()));
        // Writing needs exactly one checked tag; killing needs at least one.
        mWriteButton.setEnabled(mChecked.size() == 1);
        mKillButton.setEnabled(!mChecked.isEmpty());
    }

    @Override
    public void onChecked(String epc, boolean isChecked) {
        // Called by the adapter with the row's EPC. The rows are rebuilt so their check marks and
        // the buttons follow the set.
        if (isChecked) {
            mChecked.add(epc);
        } else {
            mChecked.remove(epc);
        }
        refreshList();
    }

    //endregion

    //region Locate

    @Override
    public void onLocateClicked(TagData tagData) {
        // Reading is stopped before locating starts.
        if (mInventoryRunning) {
            stopInventory();
        }
        String epc = tagData.getTag();
        View content = getLayoutInflater().inflate(R.layout.dialog_rfid_locate, null);
        ((TextView) content.findViewById(R.id.rfid_locate_tag)).setText(epc);
        mLocateDistance = content.findViewById(R.id.rfid_locate_distance);
        // The bar runs from 0 to 100, and handleTagRelativeDistance sets the reported distance
        // directly.
        mLocateDistance.setMax(100);
        mLocateDistance.setProgress(0);
        // This listener runs on each dismissal, whether from the stop button, onPause or a failed
        // start. It queues the stop behind the start task on the same executor.
        mLocateDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.rfid_locate_title)
                .setView(content)
                .setNegativeButton(R.string.rfid_stop_locating, null)
                .setOnDismissListener(dialog -> {
                    mLocateDistance = null;
                    mReaderExecutor.execute(() -> mHandler.stopLocateTagBlocking());
                })
                .show();
        // Starting to locate blocks, so it runs on the executor. If it fails, the dialog is
        // closed, which queues a stop, and a toast is shown.
        mReaderExecutor.execute(() -> {
            boolean started = mHandler.startLocateTagBlocking(epc);
            if (!started) {
                runOnUiThread(() -> {
                    // The user may already have closed the dialog before the failure arrived.
                    if (mLocateDialog != null && mLocateDialog.isShowing()) {
                        mLocateDialog.dismiss();
                    }
                    Toast.makeText(this, R.string.rfid_locate_failed, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    //endregion

    //region Write and kill

    private void showWriteEpcDialog() {
        // The button is only enabled for exactly one tag, and the check is repeated here.
        if (mChecked.size() != 1) return;
        // The only checked EPC, which is also pre-filled with the cursor at its end.
        String oldEpc = mChecked.iterator().next();
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setText(oldEpc);
        input.setSelection(oldEpc.length());
        // The positive button gets no listener here; its own listener is set after show(), so
        // invalid input keeps the dialog open instead of closing it.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.rfid_write_epc_title)
                .setView(wrap(input))
                .setPositiveButton(R.string.rfid_write_epc_action, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Spaces around the text and lower case are accepted. " 3034abcd12345678 " becomes 16
            // digits (four words) and passes, while "ABC" fails the word rule.
            String newEpc = input.getText().toString().trim().toUpperCase(Locale.ROOT);
            // The EPC is written in whole 16-bit words: four hex digits each.
            if (newEpc.isEmpty() || newEpc.length() % 4 != 0 || !newEpc.matches("[0-9A-F]+")) {
                input.setError(getString(R.string.rfid_write_epc_invalid));
                return;
            }
            // The dialog closes before the write is queued, and the result comes later as a toast.
            dialog.dismiss();
            writeEpc(oldEpc, newEpc);
        });
    }

    private void writeEpc(String oldEpc, String newEpc) {
        // Reading is stopped so the write runs without inventory.
        if (mInventoryRunning) {
            stopInventory();
        }
        mReaderExecutor.execute(() -> {
            boolean written = mHandler.writeTagBlocking(oldEpc, newEpc);
            runOnUiThread(() -> {
                if (written) {
                    // On success the old row is replaced by a new one at the end of the list with
                    // one read. Its SGTIN is decoded from the new EPC, and it keeps the old RSSI,
                    // or 0 if that row was cleared meanwhile.
                    RfidTagItemState old = mTags.remove(oldEpc);
                    mChecked.remove(oldEpc);
                    short rssi = old != null ? old.getRssi() : 0;
                    RfidTagData data = new RfidTagData(newEpc, SgtinUtils.rfidTagToSgtin(newEpc), rssi);
                    mTags.put(newEpc, new RfidTagItemState(data.toTagData(), rssi, 1));
                    refreshList();
                    Toast.makeText(this, R.string.rfid_write_epc_done, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.rfid_write_epc_failed, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void showKillDialog() {
        if (mChecked.isEmpty()) return;
        // The EPCs are fixed when the dialog opens, so ticks changed while it is open do not
        // change which tags get killed.
        List<String> epcs = new ArrayList<>(mChecked);
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setHint(R.string.rfid_kill_password_hint);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.rfid_kill_title)
                .setMessage(getString(R.string.rfid_kill_message, epcs.size()))
                .setView(wrap(input))
                .setPositiveButton(R.string.rfid_kill_action, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // The password must be 1 to 8 hex digits, parsed as a long: "FF" gives 255. Nine digits or
        // a non-hex character show the error and keep the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            long password;
            try {
                // Empty or overlong text is routed into the same catch as a parse error, so there
                // is one error path.
                if (text.isEmpty() || text.length() > KILL_PASSWORD_HEX_LENGTH) {
                    throw new NumberFormatException(text);
                }
                password = Long.parseLong(text, 16);
            } catch (NumberFormatException e) {
                input.setError(getString(R.string.rfid_kill_password_invalid));
                return;
            }
            dialog.dismiss();
            killTags(epcs, password);
        });
    }

    /**
     * Tags are tried one after another on the executor. A null result from withTagAccess counts as
     * not killed, like false.
     */
    private void killTags(List<String> epcs, long killPassword) {
        if (mInventoryRunning) {
            stopInventory();
        }
        mReaderExecutor.execute(() -> {
            List<String> killed = new ArrayList<>();
            for (String epc : epcs) {
                Boolean done = mHandler.withTagAccess(epc, 0L, access -> access.kill(killPassword));
                if (Boolean.TRUE.equals(done)) {
                    killed.add(epc);
                }
            }
            // Only killed tags leave the list, and the toast reports killed against tried, for
            // example 2 of 3.
            runOnUiThread(() -> {
                for (String epc : killed) {
                    mTags.remove(epc);
                    mChecked.remove(epc);
                }
                refreshList();
                Toast.makeText(this, getString(R.string.rfid_kill_result, killed.size(), epcs.size()),
                        Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * Pads the field 16 dp at the sides and 8 dp on top; at density 2.0 that is 32 px and 16 px.
     */
    private View wrap(EditText input) {
        LinearLayout container = new LinearLayout(this);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return container;
    }

    //endregion
}
