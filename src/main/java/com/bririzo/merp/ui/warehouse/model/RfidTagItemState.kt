package com.bririzo.merp.ui.warehouse.model

import android.view.View
import com.bririzo.merp.R
import com.bririzo.merp.databinding.RfidTagItemBinding
import com.bririzo.merp.util.TagData

/**
 * One tag in the list of an RFID read: the tag, the last signal strength (dBm) and how many times
 * it was read.
 */
data class RfidTagItemState(
    val tagData: TagData,
    val rssi: Short,
    val readCount: Int
)

/**
 * Shows a tag row: the EPC, the SGTIN decoded from it (GTIN and serial) when it is one, and the
 * signal and read count.
 */
fun bindRfidTagItemState(binding: RfidTagItemBinding, state: RfidTagItemState) {
    val resources = binding.root.resources
    binding.tagText.text = state.tagData.tag
    val sgtin = state.tagData.sgtin
    if (sgtin != null) {
        binding.sgtinText.text = resources.getString(R.string.rfid_tag_sgtin_format, sgtin.gtin, sgtin.serial.toString())
        binding.sgtinText.visibility = View.VISIBLE
    } else {
        binding.sgtinText.visibility = View.GONE
    }
    binding.rssiText.text = resources.getString(R.string.rfid_tag_rssi_format, state.rssi.toInt(), state.readCount)
}
