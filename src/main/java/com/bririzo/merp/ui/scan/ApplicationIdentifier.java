package com.bririzo.merp.ui.scan;

/**
 * GS1 application identifiers read from scanned GS1 codes: the AI digits, the length of the data
 * that follows and, for measures, whether one more AI digit gives the decimal position.
 */
public enum ApplicationIdentifier {
    /** Serial shipping container code (a logistic unit, used as package name). */
    SSCC("00", 18, false, false),
    /** Global trade item number of the item. */
    GTIN("01", 14, false, false),
    /** GTIN of the items contained in a logistic unit. */
    CONTENT("02", 14, false, false),
    /** Batch or lot number. */
    BATCH_LOT("10", 20, true, false),
    PRODUCTION_DATE("11", 6, false, false),
    DUE_DATE("12", 6, false, false),
    PACKAGING_DATE("13", 6, false, false),
    BEST_BEFORE_DATE("15", 6, false, false),
    SELL_BY_DATE("16", 6, false, false),
    EXPIRATION_DATE("17", 6, false, false),
    VARIANT("20", 2, false, false),
    /** Serial number. */
    SERIAL("21", 20, true, false),
    /** Variable count of items. */
    VAR_COUNT("30", 8, true, false),
    /** Net weight in kilograms; the fourth AI digit is the number of decimals. */
    NET_WEIGHT_KG("310", 6, false, true),
    /** Count of trade items contained in a logistic unit. */
    COUNT("37", 8, true, false),
    /** Customer purchase order number. */
    ORDER_NUMBER("400", 30, true, false),
    /** Ship-to location (GLN). */
    SHIP_TO_LOC("410", 13, false, false),
    /** Internal company information. */
    INTERNAL("91", 90, true, false);

    private final String mCode;
    private final int mLength;
    private final boolean mVariable;
    private final boolean mDecimal;

    ApplicationIdentifier(String code, int length, boolean variable, boolean decimal) {
        mCode = code;
        mLength = length;
        mVariable = variable;
        mDecimal = decimal;
    }

    /**
     * @return the AI digits (without the decimal position digit of measures)
     */
    public String getCode() {
        return mCode;
    }

    /**
     * @return the data length, the maximum length for variable data
     */
    public int getLength() {
        return mLength;
    }

    /**
     * @return true when the data has a variable length, ended by the group separator
     */
    public boolean isVariableLength() {
        return mVariable;
    }

    /**
     * @return true when one more AI digit tells the position of the decimal point
     */
    public boolean hasDecimalPosition() {
        return mDecimal;
    }
}
