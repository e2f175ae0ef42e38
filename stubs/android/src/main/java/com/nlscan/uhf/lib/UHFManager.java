// Stands in for the Newland UHF RFID SDK (com.nlscan.uhf.lib), which no registry serves. Only the members the app
// calls; the device has a UHF module only when a test or run attaches one (UHFManager.attachModule).
package com.nlscan.uhf.lib;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the device's UHF module, the one a test or run attached with {@link #attachModule} (none
 * by default: then the module never powers on nor connects, and reader calls answer
 * {@link UHFReader.READER_STATE#NOT_CONNECTED_ERR}). State changes and inventory reads are
 * broadcast, as the device's UHF service does.
 */
public class UHFManager {

    private static final String ACTION_STATE = "com.nlscan.intent.action.ACTOIN_UHF_STATE_CHANGE_EX";
    private static final String ACTION_RESULT = "nlscan.intent.action.uhf.ACTION_RESULT_EX";
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_DISCONNECTED = 2;
    private static final int STATE_INVENTORY_STOPPED = 5;

    private static UHFManager sInstance;
    private static UHFModuleInfo sAttached;

    private final Context mContext;
    private final Map<String, String> mParams = new HashMap<>();
    private UHFModuleInfo mModuleInfo;
    private boolean mInventoryRunning;
    /**
     * The tag filter: bank, start bit, data bits and whether it selects the tags that don't match.
     */
    private JSONObject mFilter;

    private UHFManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized UHFManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UHFManager(context);
        }
        return sInstance;
    }

    /**
     * Attaches a module to the device (a test or run giving the device its module); it powers on
     * when the app connects to it.
     */
    public static synchronized void attachModule(UHFModuleInfo module) {
        sAttached = module;
    }

    /**
     * Takes the attached module off the device.
     */
    public static synchronized void detachModule() {
        sAttached = null;
        if (sInstance != null) {
            sInstance.unload();
        }
    }

    public synchronized boolean isPowerOn() {
        return mModuleInfo != null;
    }

    public synchronized boolean isConnected() {
        return mModuleInfo != null;
    }

    /**
     * Sets a reader parameter (e.g. "TAG_FILTER", "PARAM_TAG_FILTER", filter JSON; "TAG_FILTER",
     * "PARAM_CLEAR" drops the filter).
     */
    public synchronized UHFReader.READER_STATE setParam(String group, String key, String value) {
        if (!isPowerOn()) {
            return UHFReader.READER_STATE.NOT_CONNECTED_ERR;
        }
        if ("TAG_FILTER".equals(group) && "PARAM_TAG_FILTER".equals(key)) {
            try {
                mFilter = new JSONObject(value);
            } catch (JSONException e) {
                return UHFReader.READER_STATE.INVALID_PARA;
            }
        } else if ("TAG_FILTER".equals(group) && "PARAM_CLEAR".equals(key)) {
            mFilter = null;
        } else {
            mParams.put(group + "/" + key, value);
        }
        return UHFReader.READER_STATE.OK_ERR;
    }

    /**
     * Reads the tags in the field that pass the filter and broadcasts them (with their signal
     * strength when the RSSI field is switched on).
     */
    public UHFReader.READER_STATE startTagInventory() {
        List<TagInfo> reads = new ArrayList<>();
        synchronized (this) {
            if (!isPowerOn()) {
                return UHFReader.READER_STATE.NOT_CONNECTED_ERR;
            }
            mInventoryRunning = true;
            boolean rssi = "1".equals(mParams.get("INV_FIELD_RSSI/PARAM_INV_FIELD_RSSI"));
            for (UHFModuleInfo.Tag tag : selectedTags()) {
                reads.add(new TagInfo(tag.epcBytes(), rssi ? tag.mRssi : 0));
            }
        }
        if (!reads.isEmpty()) {
            mContext.sendBroadcast(new Intent(ACTION_RESULT).putExtra("tag_info", reads.toArray(new TagInfo[0])));
        }
        return UHFReader.READER_STATE.OK_ERR;
    }

    public UHFReader.READER_STATE stopTagInventory() {
        synchronized (this) {
            if (!isPowerOn()) {
                return UHFReader.READER_STATE.NOT_CONNECTED_ERR;
            }
            if (!mInventoryRunning) {
                return UHFReader.READER_STATE.OK_ERR;
            }
            mInventoryRunning = false;
        }
        sendState(STATE_INVENTORY_STOPPED);
        return UHFReader.READER_STATE.OK_ERR;
    }

    /**
     * Connects to the attached module; the result comes as a state broadcast. With no module
     * nothing connects and no broadcast is sent.
     */
    public UHFReader.READER_STATE asyncConnect(String devicePath, int baudRateIndex, Map<String, String> options,
                                               Object callback) {
        if (loadUHFModule() != UHFReader.READER_STATE.OK_ERR) {
            return UHFReader.READER_STATE.IO_ERR;
        }
        sendState(STATE_CONNECTED);
        return UHFReader.READER_STATE.OK_ERR;
    }

    /**
     * Powers on and loads the attached module; fails when there is none.
     */
    public UHFReader.READER_STATE loadUHFModule() {
        synchronized (UHFManager.class) {
            if (sAttached == null) {
                return UHFReader.READER_STATE.IO_ERR;
            }
            synchronized (this) {
                mModuleInfo = sAttached;
            }
        }
        return UHFReader.READER_STATE.OK_ERR;
    }

    /**
     * @return the loaded module, or null when none is loaded
     */
    public synchronized UHFModuleInfo getUhfModuleInfo() {
        return mModuleInfo;
    }

    public void disconnect() {
        if (unload()) {
            sendState(STATE_DISCONNECTED);
        }
    }

    public void powerOff() {
        disconnect();
    }

    /**
     * Kills the first tag that passes the filter; a tag whose kill password is zero, or another
     * than the one given, is not killed.
     */
    public synchronized UHFReader.READER_STATE destroyTag(String killPasswordHex) {
        if (!isPowerOn()) {
            return UHFReader.READER_STATE.NOT_CONNECTED_ERR;
        }
        UHFModuleInfo.Tag tag = firstSelectedTag();
        if (tag == null) {
            return UHFReader.READER_STATE.NO_TAG_ERR;
        }
        byte[] killPassword = Arrays.copyOf(tag.mBanks[UHFReader.BANK_TYPE.RESERVED.value()], 4);
        if (Arrays.equals(killPassword, new byte[4]) || !Arrays.equals(killPassword, UHFReader.Str2Hex(killPasswordHex))) {
            return UHFReader.READER_STATE.CMD_FAILED;
        }
        synchronized (mModuleInfo) {
            mModuleInfo.mTags.remove(tag);
        }
        return UHFReader.READER_STATE.OK_ERR;
    }

    /**
     * Reads words of a memory bank of the first tag that passes the filter; null when no tag
     * answers or the words are outside the bank.
     */
    public synchronized byte[] GetTagData(int bank, int offset, int length, String accessPasswordHex) {
        UHFModuleInfo.Tag tag = isPowerOn() ? firstSelectedTag() : null;
        if (tag == null || bank < 0 || bank >= tag.mBanks.length || offset < 0
                || (offset + length) * 2 > tag.mBanks[bank].length) {
            return null;
        }
        return Arrays.copyOfRange(tag.mBanks[bank], offset * 2, (offset + length) * 2);
    }

    /**
     * Writes words into a memory bank of the first tag that passes the filter, growing the bank
     * when they reach past its end.
     */
    public synchronized UHFReader.READER_STATE writeTagData(int bank, int offset, byte[] data, String accessPasswordHex) {
        if (!isPowerOn()) {
            return UHFReader.READER_STATE.NOT_CONNECTED_ERR;
        }
        if (bank < 0 || bank >= UHFReader.BANK_TYPE.values().length || offset < 0 || data.length % 2 != 0) {
            return UHFReader.READER_STATE.INVALID_PARA;
        }
        UHFModuleInfo.Tag tag = firstSelectedTag();
        if (tag == null) {
            return UHFReader.READER_STATE.NO_TAG_ERR;
        }
        synchronized (mModuleInfo) {
            byte[] memory = tag.mBanks[bank];
            if (memory.length < offset * 2 + data.length) {
                memory = Arrays.copyOf(memory, offset * 2 + data.length);
            }
            System.arraycopy(data, 0, memory, offset * 2, data.length);
            tag.mBanks[bank] = memory;
        }
        return UHFReader.READER_STATE.OK_ERR;
    }

    /**
     * @return true if a module was loaded
     */
    private synchronized boolean unload() {
        boolean loaded = mModuleInfo != null;
        mModuleInfo = null;
        mInventoryRunning = false;
        mFilter = null;
        mParams.clear();
        return loaded;
    }

    private void sendState(int state) {
        mContext.sendBroadcast(new Intent(ACTION_STATE).putExtra("uhf_state", state));
    }

    private UHFModuleInfo.Tag firstSelectedTag() {
        List<UHFModuleInfo.Tag> tags = selectedTags();
        return tags.isEmpty() ? null : tags.get(0);
    }

    /**
     * @return the tags in the field that pass the filter (all of them without one)
     */
    private List<UHFModuleInfo.Tag> selectedTags() {
        List<UHFModuleInfo.Tag> selected = new ArrayList<>();
        synchronized (mModuleInfo) {
            for (UHFModuleInfo.Tag tag : mModuleInfo.mTags) {
                if (mFilter == null || passes(tag) != (mFilter.optInt("isInvert") == 1)) {
                    selected.add(tag);
                }
            }
        }
        return selected;
    }

    /**
     * True when the filter's data bits stand in the filter's bank from its start bit on.
     */
    private boolean passes(UHFModuleInfo.Tag tag) {
        int bank = mFilter.optInt("bank");
        int start = mFilter.optInt("startaddr");
        byte[] data = UHFReader.Str2Hex(mFilter.optString("fdata"));
        if (bank < 0 || bank >= tag.mBanks.length || data == null) {
            return false;
        }
        byte[] memory = tag.mBanks[bank];
        for (int i = 0; i < data.length * 8; i++) {
            int at = start + i;
            if (at / 8 >= memory.length || bit(memory, at) != bit(data, i)) {
                return false;
            }
        }
        return true;
    }

    private static int bit(byte[] bytes, int index) {
        return (bytes[index / 8] >> (7 - index % 8)) & 1;
    }
}
