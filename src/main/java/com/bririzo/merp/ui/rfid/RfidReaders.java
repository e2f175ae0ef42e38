package com.bririzo.merp.ui.rfid;

import android.content.Context;

import com.zebra.rfid.api3.ENUM_TRANSPORT;
import com.zebra.rfid.api3.Readers;

/**
 * The Zebra reader list of the app, made on the application context so that a screen that goes
 * away does not keep the SDK's connections.
 */
public class RfidReaders extends Readers {

    public RfidReaders(Context context, ENUM_TRANSPORT transport) {
        super(context.getApplicationContext() != null ? context.getApplicationContext() : context, transport);
    }
}
