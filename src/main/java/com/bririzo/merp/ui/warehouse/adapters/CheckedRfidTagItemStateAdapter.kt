/*
 * Shows RFID tag rows, each with a checkbox and a clickable locate label, and passes user actions
 * to a Listener. Each item wraps an RfidTagItemState that fills the row, plus a checked flag that
 * drives the checkbox. When the diff sends the PAYLOAD_CHECKED payload, only the checkbox is
 * updated. Any other change rebinds the whole row.
 */
package com.bririzo.merp.ui.warehouse.adapters

import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.merp.R
import com.bririzo.merp.databinding.RfidTagItemBinding
import com.bririzo.merp.ui.util.ClickableSpannableString
import com.bririzo.merp.ui.warehouse.model.CheckedData
import com.bririzo.merp.ui.warehouse.model.RfidTagItemState
import com.bririzo.merp.ui.warehouse.model.bindRfidTagItemState
import com.bririzo.merp.util.TagData

// Payload signalling that only the checked state of an item changed
private const val PAYLOAD_CHECKED = 1

class CheckedRfidTagItemStateAdapter(
    private val listener: Listener
) : ListAdapter<CheckedData<RfidTagItemState>, CheckedRfidTagItemStateAdapter.ViewHolder>(RfidTagItemCallback) {

    init {
        setHasStableIds(true)
    }

    /**
     * The id is the tag string's hashCode widened to Long, so a row keeps its id while its checked
     * flag or other fields change. If any value in the chain is null, the base adapter id is used
     * instead.
     */
    override fun getItemId(position: Int): Long {
        return getItem(position)?.data?.tagData?.tag?.hashCode()?.toLong() ?: super.getItemId(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder.create(parent, listener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        getItem(position)?.let { holder.bind(it) }
    }

    /**
     * An empty payload list makes firstOrNull return null, so it falls through to a full bind, as
     * does any payload other than PAYLOAD_CHECKED.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        val item = getItem(position) ?: return
        if (payloads.firstOrNull() == PAYLOAD_CHECKED) {
            holder.setChecked(item.checked)
        } else {
            holder.bind(item)
        }
    }

    class ViewHolder private constructor(
        private val binding: RfidTagItemBinding,
        private val listener: Listener
    ) : RecyclerView.ViewHolder(binding.root) {

        fun setChecked(checked: Boolean) {
            if (binding.checkbox.isChecked != checked) {
                binding.checkbox.isChecked = checked
            }
        }

        fun bind(item: CheckedData<RfidTagItemState>) {
            binding.checkbox.visibility = View.VISIBLE
            // Writes only when the state differs, so an unchanged row leaves the checkbox
            // untouched.
            if (binding.checkbox.isChecked != item.checked) {
                binding.checkbox.isChecked = item.checked
            }
            binding.checkbox.setOnClickListener {
                // Runs after the click has toggled the box, so it reports the new state and leaves
                // updating the list to the listener.
                listener.onChecked(item.data.tagData.tag, binding.checkbox.isChecked)
            }

            val text = binding.labelLocate.resources.getString(R.string.label_locate)
            val spannableString = ClickableSpannableString(text) {
                listener.onLocateClicked(item.data.tagData)
            }
            binding.labelLocate.text = spannableString
            binding.labelLocate.visibility = View.VISIBLE
            // Without LinkMovementMethod the TextView does not pass taps to the clickable span, so
            // the locate callback would never fire.
            binding.labelLocate.movementMethod = LinkMovementMethod.getInstance()

            bindRfidTagItemState(binding, item.data)
        }

        companion object {
            fun create(parent: ViewGroup, listener: Listener): ViewHolder {
                val binding = RfidTagItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                return ViewHolder(binding, listener)
            }
        }
    }

    interface Listener {
        fun onChecked(epc: String, isChecked: Boolean)
        fun onLocateClicked(tagData: TagData)
    }
}
