/*
 * Maps the barcode type names used by the ERP, such as "ean13" or "qr", to ZXing BarcodeFormat
 * values. get compares names exactly and is case sensitive, so "EAN13" does not match. Any name
 * that does not match, including null, gives UNKNOWN. UNKNOWN is the one constant whose getFormat
 * returns null, so callers must check for null.
 */
package com.bririzo.merp.ui.scan.util;

import com.google.zxing.BarcodeFormat;

public enum BarcodeType {

    /** UPC and EAN product barcodes */
    EAN_13("ean13", BarcodeFormat.EAN_13),
    EAN_8("ean8", BarcodeFormat.EAN_8),
    UPC_A("upca", BarcodeFormat.UPC_A),
    UPC_E("upce", BarcodeFormat.UPC_E),
    UPC_EAN_EXTENSION("upceanextension", BarcodeFormat.UPC_EAN_EXTENSION),

    /** Industrial barcode types */
    ITF("itf", BarcodeFormat.ITF),

    /** RSS types */
    RSS_14("rss14", BarcodeFormat.RSS_14),
    RSS_EXPANDED("rssexpanded", BarcodeFormat.RSS_EXPANDED),

    /** Other 1D product barcodes */
    CODE_39("code39", BarcodeFormat.CODE_39),
    CODE_93("code93", BarcodeFormat.CODE_93),
    CODE_128("code128", BarcodeFormat.CODE_128),
    CODABAR("codabar", BarcodeFormat.CODABAR),

    /** 2D product barcodes */
    QR_CODE("qr", BarcodeFormat.QR_CODE),
    DATA_MATRIX("datamatrix", BarcodeFormat.DATA_MATRIX),

    /** Unknown */
    UNKNOWN("", null);

    private final String mErpCodeName;
    private final BarcodeFormat mFormat;

    BarcodeType(String erpCodeName, BarcodeFormat format) {
        mErpCodeName = erpCodeName;
        mFormat = format;
    }

    /**
     * Scans the constants in declaration order and returns the first exact match, for example
     * "code128" gives CODE_128.
     */
    public static BarcodeType get(String erpCodeName) {
        for (BarcodeType barcodeType : BarcodeType.values()) {
            if(barcodeType.mErpCodeName.equals(erpCodeName)) {
                return barcodeType;
            }
        }
        return UNKNOWN;
    }

    /**
     * Null only for UNKNOWN.
     */
    public BarcodeFormat getFormat() {
        return mFormat;
    }
}
