package com.bririzo.merp.ui.scan.model;

import com.bririzo.merp.ui.scan.util.BarcodeType;

import java.io.Serializable;

/**
 * Barcode scanning settings of a form or tree field, from its "barcode_field" and "barcode_type"
 * attributes: the field of the related model that a scanned code is looked up in, and the kind of
 * code.
 */
public class BarcodeSettings implements Serializable {

    private String mField;
    private BarcodeType mType;

    public BarcodeSettings() {
    }

    public String getField() {
        return mField;
    }

    public void setField(String field) {
        mField = field;
    }

    public BarcodeType getType() {
        return mType;
    }

    public void setType(BarcodeType type) {
        mType = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BarcodeSettings that = (BarcodeSettings) o;

        if (mField != null ? !mField.equals(that.mField) : that.mField != null) return false;
        return mType == that.mType;
    }

    @Override
    public int hashCode() {
        int result = mField != null ? mField.hashCode() : 0;
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }
}
