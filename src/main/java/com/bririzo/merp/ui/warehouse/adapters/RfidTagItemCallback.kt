package com.bririzo.merp.ui.warehouse.adapters

import androidx.recyclerview.widget.DiffUtil
import com.bririzo.merp.ui.warehouse.model.CheckedData
import com.bririzo.merp.ui.warehouse.model.RfidTagItemState

/**
 * Compares RFID tag rows by tag. When only the check mark changed, the payload 1 (the adapter's
 * "checked only" payload) lets the row update just its check box.
 */
object RfidTagItemCallback : DiffUtil.ItemCallback<CheckedData<RfidTagItemState>>() {

    override fun areItemsTheSame(
        oldItem: CheckedData<RfidTagItemState>,
        newItem: CheckedData<RfidTagItemState>
    ): Boolean = oldItem.data.tagData.tag == newItem.data.tagData.tag

    override fun areContentsTheSame(
        oldItem: CheckedData<RfidTagItemState>,
        newItem: CheckedData<RfidTagItemState>
    ): Boolean = oldItem == newItem

    override fun getChangePayload(
        oldItem: CheckedData<RfidTagItemState>,
        newItem: CheckedData<RfidTagItemState>
    ): Any? = if (oldItem.data == newItem.data && oldItem.checked != newItem.checked) {
        PAYLOAD_CHECKED_ONLY
    } else {
        null
    }
}

/**
 * Same value as the adapter's private PAYLOAD_CHECKED.
 */
private const val PAYLOAD_CHECKED_ONLY = 1
