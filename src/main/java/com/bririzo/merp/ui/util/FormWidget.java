/*
 * Maps the widget names in form-field definitions, such as "many2many_tags", to constants. get
 * ignores case, so "Many2Many_Tags" gives M2M_TAGS. Null and unmatched names give UNDEFINED, and
 * get never returns null.
 */
package com.bririzo.merp.ui.util;

import java.io.Serializable;

public enum FormWidget implements Serializable {

    BIN_IMAGE("image"),
    BIN_SCREEN_DRAW("screen_draw"),

    TXT_URL("url"),
    TXT_EMAIL("email"),
    TXT_FLOAT_TIME("float_time"),
    TXT_PROGRESS_BAR("progressbar"),

    SEL_STATUS_BAR("statusbar"),

    M2M_TAGS("many2many_tags"),
    M2M_MAIL_TREAD("mail_thread"),
    M2M_MAIL_FOLLOWERS("mail_followers"),
    M2M_ATTACHMENT("many2many_binary"),

    HANDLE("handle"),

    BARCODE("barcode_scanner"),

    UNDEFINED("");

    private final String mValue;

    public static FormWidget get(String value) {
        if(value == null) {
            return UNDEFINED;
        }

        for (FormWidget one : FormWidget.values()) {
            if(one.getValue().equalsIgnoreCase(value)) {
                return one;
            }
        }
        return UNDEFINED;
    }

    FormWidget(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }


}
