/*
 * Keeps the reader's tag filter in step with one remembered EPC. setFilter and clear talk to the
 * reader only when the wanted state differs from epcFilter, and they record the new state only on
 * OK_ERR. withFilter runs an action under a temporary filter and then puts back what was there.
 * All three hold the same lock and give false or null when the reader is off.
 */
package com.bririzo.merp.ui.rfid.handler.impl

import com.nlscan.uhf.lib.UHFManager
import com.nlscan.uhf.lib.UHFReader.BANK_TYPE
import com.nlscan.uhf.lib.UHFReader.READER_STATE
import org.json.JSONObject

class NewlandUhfFilter(private val uhfManager: UHFManager) {
    private val lock = Any()
    /**
     * Last filter the reader accepted through this object; null means none.
     */
    private var epcFilter: String? = null

    fun setFilter(epc: String) = synchronized(lock) {
        if (!uhfManager.isPowerOn) return@synchronized false
        if (epc == epcFilter) return@synchronized true

        val filterObject = JSONObject().apply {
            put("bank", BANK_TYPE.EPC.value())
            put("startaddr", EPC_DATA_BIT_OFFSET)
            put("fdata", epc)
            put("isInvert", 0)
        }

        if (uhfManager.setParam("TAG_FILTER", "PARAM_TAG_FILTER", filterObject.toString()) ==
            READER_STATE.OK_ERR
        ) {
            epcFilter = epc
            return@synchronized true
        }
        return@synchronized false
    }

    fun clear() = synchronized(lock) {
        if (!uhfManager.isPowerOn) return@synchronized false
        if (epcFilter == null) return@synchronized true
        if (uhfManager.setParam("TAG_FILTER", "PARAM_CLEAR", "1") ==
            READER_STATE.OK_ERR
        ) {
            epcFilter = null
            return@synchronized true
        }
        return@synchronized false
    }

    /**
     * The lock is reentrant, so setFilter and clear can run inside it. The earlier filter is
     * restored or cleared in finally even if action throws, and the result of that restore is
     * ignored. Returns null if the reader is off or the filter cannot be set.
     */
    fun <T> withFilter(epc: String, action: () -> T) = synchronized(lock) {
        if (!uhfManager.isPowerOn) return@synchronized null
        val prevFilter = epcFilter
        if (epc == prevFilter || setFilter(epc)) {
            try {
                return@synchronized action()
            } finally {
                if (epc != prevFilter) {
                    // if we changed filter
                    if (prevFilter != null) {
                        // try to restore the previous filter
                        setFilter(prevFilter)
                    } else {
                        // clear filter if there was none
                        clear()
                    }
                }
            }
        }
        return@synchronized null
    }
}

private const val EPC_DATA_BIT_OFFSET = 32
