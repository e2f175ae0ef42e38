// Stands in for the Newland UHF RFID SDK (com.nlscan.uhf.lib), which no registry serves. Only the members the app
// calls; it stands for a device with no UHF module: the module never powers on or connects.
package com.nlscan.uhf.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives the device's UHF module. This device has none: the module is never powered on nor
 * connected, so reader calls answer {@link UHFReader.READER_STATE#NOT_CONNECTED_ERR}.
 */
public class UHFManager {

    private static UHFManager sInstance;

    private final Context mContext;
    private final Map<String, String> mParams = new HashMap<>();
    private UHFModuleInfo mModuleInfo;

    private UHFManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized UHFManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UHFManager(context);
        }
        return sInstance;
    }

    public boolean isPowerOn() {
        return mModuleInfo != null;
    }

    public boolean isConnected() {
        return mModuleInfo != null;
    }

    /**
     * Sets a reader parameter (e.g. "TAG_FILTER", "PARAM_TAG_FILTER", filter JSON).
     */
    public UHFReader.READER_STATE setParam(String group, String key, String value) {
        if (!isPowerOn()) {
            return UHFReader.READER_STATE.NOT_CONNECTED_ERR;
        }
        mParams.put(group + "/" + key, value);
        return UHFReader.READER_STATE.OK_ERR;
    }

    public UHFReader.READER_STATE startTagInventory() {
        return isPowerOn() ? UHFReader.READER_STATE.OK_ERR : UHFReader.READER_STATE.NOT_CONNECTED_ERR;
    }

    public UHFReader.READER_STATE stopTagInventory() {
        return isPowerOn() ? UHFReader.READER_STATE.OK_ERR : UHFReader.READER_STATE.NOT_CONNECTED_ERR;
    }

    /**
     * Connects to the module on a serial device; the result comes as a state broadcast. With no
     * module nothing connects and no broadcast is sent.
     */
    public UHFReader.READER_STATE asyncConnect(String devicePath, int baudRateIndex, Map<String, String> options,
                                               Object callback) {
        return UHFReader.READER_STATE.IO_ERR;
    }

    /**
     * Powers on and loads the module; fails when there is none.
     */
    public UHFReader.READER_STATE loadUHFModule() {
        return UHFReader.READER_STATE.IO_ERR;
    }

    /**
     * @return the loaded module, or null when none is loaded
     */
    public UHFModuleInfo getUhfModuleInfo() {
        return mModuleInfo;
    }

    public void disconnect() {
        mModuleInfo = null;
        mParams.clear();
    }

    public void powerOff() {
        mModuleInfo = null;
        mParams.clear();
    }

    public UHFReader.READER_STATE destroyTag(String killPasswordHex) {
        return isPowerOn() ? UHFReader.READER_STATE.NO_TAG_ERR : UHFReader.READER_STATE.NOT_CONNECTED_ERR;
    }

    /**
     * Reads words of a tag's memory bank; null when no tag answers.
     */
    public byte[] GetTagData(int bank, int offset, int length, String accessPasswordHex) {
        return null;
    }

    public UHFReader.READER_STATE writeTagData(int bank, int offset, byte[] data, String accessPasswordHex) {
        return isPowerOn() ? UHFReader.READER_STATE.NO_TAG_ERR : UHFReader.READER_STATE.NOT_CONNECTED_ERR;
    }
}
