package com.bririzo.merp.ui.util;

/**
 * Field types of fields_get. getType maps the server's type name; an unknown or missing name gives
 * UNKNOWN, never null.
 */
public enum ErpFieldType {

    BINARY("binary"),
    BOOLEAN("boolean"),
    CHAR("char"),
    DATE("date"),
    DATE_TIME("datetime"),
    FLOAT("float"),
    FUNCTIONAL("function"),
    HTML("html"),
    INT("int"),
    INTEGER("integer"),
    MANY_2_MANY("many2many"),
    MANY_2_ONE("many2one"),
    MONETARY("monetary"),
    ONE_2_MANY("one2many"),
    ONE_2_ONE("one2one"),
    PROPERTY("property"),
    REFERENCE("reference"),
    RELATED("related"),
    SELECTION("selection"),
    TEXT("text"),
    UNKNOWN("unknown");

    private final String mName;

    ErpFieldType(String name) {
        mName = name;
    }

    /**
     * The server's type name, e.g. "many2one".
     */
    public String getName() {
        return mName;
    }

    public static ErpFieldType getType(String type) {
        if (type == null) {
            return UNKNOWN;
        }
        String name = type.trim().toLowerCase(java.util.Locale.ROOT);
        if ("functional".equals(name)) {
            return FUNCTIONAL;
        }
        for (ErpFieldType fieldType : values()) {
            if (fieldType.mName.equals(name)) {
                return fieldType;
            }
        }
        return UNKNOWN;
    }
}
