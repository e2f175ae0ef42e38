package com.bririzo.merp.model;

import java.util.HashMap;

/**
 * Warehouse settings as stored in the global and per-user settings JSON: each setting name with
 * its value (text, number, boolean, list or nested object as Gson reads them).
 */
public class OperationTypeSetting extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public OperationTypeSetting() {
        super();
    }
}
