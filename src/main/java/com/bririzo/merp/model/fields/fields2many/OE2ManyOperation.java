package com.bririzo.merp.model.fields.fields2many;

import java.io.Serializable;
import java.util.List;

/**
 * One write command on a one2many or many2many field. The server takes it as a tuple whose
 * first element is the command code, e.g. [0, 0, {values}] to create a line or [4, id] to link a
 * record. GsonHelper writes every operation as its toArray() list.
 */
public abstract class OE2ManyOperation implements Serializable {

    public static final int CODE_CREATE = 0;
    public static final int CODE_UPDATE = 1;
    public static final int CODE_CUT_LINK = 3;
    public static final int CODE_LINK = 4;
    public static final int CODE_REPLACE_LINKS = 6;

    /**
     * The command code, the tuple's first element.
     */
    public abstract int getCode();

    /**
     * The command tuple as the server takes it.
     */
    public abstract List<Object> toArray();

    @Override
    public String toString() {
        return String.valueOf(toArray());
    }
}
