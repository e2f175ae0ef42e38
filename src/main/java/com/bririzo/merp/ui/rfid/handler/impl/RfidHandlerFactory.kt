package com.bririzo.merp.ui.rfid.handler.impl

import android.content.Context
import android.os.Build
import com.bririzo.merp.ui.rfid.handler.RfidHandler
import com.bririzo.merp.ui.rfid.handler.RfidListener

/**
 * Chooses the RFID handler for this device: the Newland UHF module on Newland devices, a Zebra
 * reader (built in or attached over Bluetooth/USB) everywhere else. Newland handlers share one
 * module connection.
 */
object RfidHandlerFactory {

    private val newlandConnection by lazy { NewlandUhfManagerConnection() }

    /**
     * @return true on a Newland device
     */
    @JvmStatic
    fun isNewlandDevice(): Boolean {
        val manufacturer = Build.MANUFACTURER ?: return false
        return manufacturer.contains("newland", ignoreCase = true) ||
            manufacturer.equals("NLS", ignoreCase = true)
    }

    /**
     * Makes the handler for a screen; the screen adds it to its lifecycle.
     */
    @JvmStatic
    fun create(context: Context, listener: RfidListener): RfidHandler =
        if (isNewlandDevice()) {
            NewlandRfidHandler(context, listener, newlandConnection)
        } else {
            ZebraRfidHandler(context, listener)
        }
}
