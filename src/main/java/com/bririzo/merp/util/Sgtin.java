package com.bririzo.merp.util;

import java.io.Serializable;

/**
 * A Serialized Global Trade Item Number read from an SGTIN-96 EPC: the GTIN of the product and
 * the serial number of the item.
 */
public class Sgtin implements Serializable {
    private final int mFilter;
    private final String mCompanyPrefix;
    private final String mItemReference;
    private final long mSerial;

    public Sgtin(int filter, String companyPrefix, String itemReference, long serial) {
        mFilter = filter;
        mCompanyPrefix = companyPrefix;
        mItemReference = itemReference;
        mSerial = serial;
    }

    public long getSerial() {
        return mSerial;
    }

    /**
     * @return the 14-digit GTIN: indicator digit, company prefix, item reference and check digit
     */
    public String getGtin() {
        String body = mItemReference.substring(0, 1) + mCompanyPrefix + mItemReference.substring(1);
        return body + checkDigit(body);
    }

    /**
     * GS1 check digit of a number: digits weighted 3 and 1 from the right.
     */
    static int checkDigit(String digits) {
        int sum = 0;
        boolean three = true;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            sum += three ? digit * 3 : digit;
            three = !three;
        }
        return (10 - sum % 10) % 10;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Sgtin)) return false;
        Sgtin other = (Sgtin) o;
        return mFilter == other.mFilter && mSerial == other.mSerial
                && mCompanyPrefix.equals(other.mCompanyPrefix) && mItemReference.equals(other.mItemReference);
    }

    @Override
    public int hashCode() {
        int result = mFilter;
        result = 31 * result + mCompanyPrefix.hashCode();
        result = 31 * result + mItemReference.hashCode();
        result = 31 * result + Long.hashCode(mSerial);
        return result;
    }

    /**
     * @return the GS1 element string form, e.g. "(01)00614141123452(21)6789"
     */
    @Override
    public String toString() {
        return "(01)" + getGtin() + "(21)" + mSerial;
    }
}
