/*
 * Shows a list that mixes lot header rows and per-location quantity rows, each drawn from a
 * QuickInfoListItem.InfoLotItem subtype. getItemViewType maps the item's subtype to a view-type
 * constant, onCreateViewHolder inflates the matching holder for that constant, and
 * onBindViewHolder hands the item to that holder's bind. Each bind shows a label, colon and value
 * group only when the field has content, and hides the group otherwise, so a recycled row does not
 * keep the previous row's layout. Taps are forwarded to the single ClickListener given to the
 * adapter, which all holders share.
 */
package com.bririzo.merp.ui.warehouse.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.merp.R
import com.bririzo.merp.databinding.ListItemInfoExtendedChildBinding
import com.bririzo.merp.databinding.ListItemInfoLotBinding
import com.bririzo.merp.remote.ErpService
import com.bririzo.merp.remote.dto.response.model.ErpId
import com.bririzo.merp.remote.dto.response.model.ErpIdPair
import com.bririzo.merp.remote.dto.response.model.ErpRecord
import com.bririzo.merp.ui.util.ErpFieldType
import com.bririzo.merp.ui.warehouse.model.ProductVariant
import com.bririzo.merp.ui.warehouse.model.QuickInfoListItem
import com.bririzo.merp.ui.warehouse.model.StockProductionLot
import com.bririzo.merp.util.ValueHelper
import com.bririzo.merp.util.getColorFromAttr
import java.util.Date

/**
 * ListAdapter keeps the current list and diffs it on each submit using Comparator. The
 * clickListener is passed into every holder at creation time, so all rows report to the same
 * receiver.
 */
class InfoLotRecyclerAdapter(
    private val clickListener: ClickListener
): ListAdapter<QuickInfoListItem.InfoLotItem, InfoLotRecyclerAdapter.ViewHolder<QuickInfoListItem.InfoLotItem>>(Comparator) {

    /**
     * Holders call these callbacks with keys or records taken from the bound item. The adapter
     * itself never handles navigation or transfers.
     */
    interface ClickListener {
        fun onPackageClicked(pack: ErpId)
        /**
         * The location arrives wrapped in an ErpRecord, while product, lot, package and owner are
         * passed as they sit on the quantity item. Lot, package and owner can be null and are not
         * filtered out before the call.
         */
        fun onTransferProduct(
            location: ErpRecord,
            product: ErpIdPair,
            lot: ErpIdPair?,
            mPackage: ErpIdPair?,
            mOwner: ErpIdPair?
        )
        fun onItemProduct(productTemplateId: ErpId)
        fun onLotDetails(lot: StockProductionLot)
        fun onLocationItem(location: ErpId)
    }

    /**
     * The two values only need to differ from each other. getItemViewType and onCreateViewHolder
     * must agree on which constant means which holder.
     */
    private companion object {
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_ITEM = 2
    }

    /**
     * The shared generic base lets onCreateViewHolder return a single type for both layouts, while
     * each subclass binds its own narrowed item subtype.
     */
    abstract class ViewHolder<T: QuickInfoListItem.InfoLotItem>(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }

    /**
     * Renders one stock quantity row: location, quantity with unit, owner, package, lot or serial,
     * reserved quantity, dates and an optional transfer button. The constructor is private, so
     * instances come only from create.
     */
    class QuantityItemViewHolder private constructor(
        private val binding: ListItemInfoExtendedChildBinding,
        private val clickListener: ClickListener,
    ) : ViewHolder<QuickInfoListItem.InfoLotItem.QuantityItem>(binding.root) {

        companion object {
            fun create(parent: ViewGroup, clickListener: ClickListener): QuantityItemViewHolder {
                // attachToRoot is false because RecyclerView attaches the row view itself. The
                // parent is still passed so layout params are resolved against the list.
                return QuantityItemViewHolder(
                    ListItemInfoExtendedChildBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    ),
                    clickListener
                )
            }
        }

        override fun bind(item: QuickInfoListItem.InfoLotItem.QuantityItem) {
            val quant = item.quantity
            // A null or empty location name clears the title, so a recycled row never shows the
            // previous row's location.
            quant.location?.value?.takeIf { it.isNotEmpty() }?.let {
                binding.title.text = it
            } ?: run { binding.title.text = "" }
            // The text is the formatted number, followed by a space and the unit name when a unit
            // is present. Without a unit, nothing is appended, not even the space.
            binding.quantQtyValue.text = ValueHelper.floatToString(quant.quantity) +
                    (quant.productUomId?.value?.let { " $it" } ?: "")
            // Negative quantities are drawn in red, anything else in the theme's darkBlue90. Both
            // branches set a colour, so a row that was red before recycling is reset.
            if (quant.quantity < 0) {
                binding.quantQtyValue.setTextColor(binding.root.context.resources.getColor(R.color.red))
            } else {
                binding.quantQtyValue.setTextColor(binding.root.context.getColorFromAttr(R.attr.darkBlue90))
            }

            quant.owner?.value?.takeIf { it.isNotEmpty() }?.let {
                binding.quantOwnerLabel.visibility = View.VISIBLE
                binding.quantOwnerColon.visibility = View.VISIBLE
                binding.quantOwnerValue.visibility = View.VISIBLE
                binding.quantOwnerValue.text = it
            } ?: run {
                binding.quantOwnerLabel.visibility = View.GONE
                binding.quantOwnerColon.visibility = View.GONE
                binding.quantOwnerValue.visibility = View.GONE
            }

            // Only the package group shows an arrow, which marks it as tappable; the package
            // listeners further down act on these four views.
            quant.`package`?.value?.takeIf { it.isNotEmpty() }?.let {
                binding.quantPackLabel.visibility = View.VISIBLE
                binding.quantPackColon.visibility = View.VISIBLE
                binding.quantPackValue.visibility = View.VISIBLE
                binding.quantPackImageArrow.visibility = View.VISIBLE
                binding.quantPackValue.text = it
            } ?: run {
                binding.quantPackLabel.visibility = View.GONE
                binding.quantPackColon.visibility = View.GONE
                binding.quantPackValue.visibility = View.GONE
                binding.quantPackImageArrow.visibility = View.GONE
            }

            // The lot arrow stays hidden even when a lot is present, so this row offers no lot tap
            // target.
            quant.lot?.value?.takeIf { it.isNotEmpty() }?.let {
                binding.quantLotLabel.visibility = View.VISIBLE
                binding.quantLotColon.visibility = View.VISIBLE
                binding.quantLotValue.visibility = View.VISIBLE
                binding.quantLotImageArrow.visibility = View.GONE
                binding.quantLotValue.text = it
                // Only on servers flagged isV13AndHigher does the label switch between serial and
                // lot, by comparing the record's "tracking" field with the serial enum name. On
                // other servers the label text is not set here.
                if (ErpService.getInstance().isV13AndHigher) {
                    val trackingField = quant.get("tracking")
                    if(trackingField == ProductVariant.TrackingState.serial.name) {
                        binding.quantLotLabel.setText(R.string.label_serial)
                    } else {
                        binding.quantLotLabel.setText(R.string.label_lot)
                    }
                }
            } ?: run {
                binding.quantLotLabel.visibility = View.GONE
                binding.quantLotColon.visibility = View.GONE
                binding.quantLotValue.visibility = View.GONE
                binding.quantLotImageArrow.visibility = View.GONE
            }

            // A reserved quantity of zero or less hides the whole group; only positive amounts are
            // shown, with the same unit suffix as the main quantity.
            quant.reservedQuantity
                .takeIf { it > 0 }
                ?.let {
                    binding.quantReservedQtyValue.text = ValueHelper.floatToString(it) +
                            (quant.productUomId?.value?.let { " $it" } ?: "")
                    binding.quantReservedQtyLabel.visibility = View.VISIBLE
                    binding.quantReservedQtyColon.visibility = View.VISIBLE
                    binding.quantReservedQtyValue.visibility = View.VISIBLE
                } ?: run {
                binding.quantReservedQtyLabel.visibility = View.GONE
                binding.quantReservedQtyColon.visibility = View.GONE
                binding.quantReservedQtyValue.visibility = View.GONE
            }

            // When the date is absent, or translation yields null, the group is hidden. A non-null
            // result is displayed through toString.
            quant.incomingDate?.let { raw ->
                ValueHelper.applyDateTimeTranslationWithoutTimezone(
                    binding.root.context,
                    raw,
                    ErpFieldType.DATE_TIME
                )
            }?.let {
                binding.quantIncomingDateValue.text = it.toString()
                binding.quantIncomingDateLabel.visibility = View.VISIBLE
                binding.quantIncomingDateColon.visibility = View.VISIBLE
                binding.quantIncomingDateValue.visibility = View.VISIBLE
            } ?: run {
                binding.quantIncomingDateLabel.visibility = View.GONE
                binding.quantIncomingDateColon.visibility = View.GONE
                binding.quantIncomingDateValue.visibility = View.GONE
            }
            // The expiration date follows the same rule as the incoming date above.
            quant.expirationDate?.let { raw ->
                ValueHelper.applyDateTimeTranslationWithoutTimezone(
                    binding.root.context,
                    raw,
                    ErpFieldType.DATE_TIME
                )
            }?.let {
                binding.quantExpirationDateValue.text = it.toString()
                binding.quantExpirationDateLabel.visibility = View.VISIBLE
                binding.quantExpirationDateColon.visibility = View.VISIBLE
                binding.quantExpirationDateValue.visibility = View.VISIBLE
            } ?: run {
                binding.quantExpirationDateLabel.visibility = View.GONE
                binding.quantExpirationDateColon.visibility = View.GONE
                binding.quantExpirationDateValue.visibility = View.GONE
            }
            // The transfer button's visibility depends only on the settings carried by the item,
            // not on the quant's own fields.
            binding.btnTransfer.visibility = if (item.quickInfoSettingsData.isInternalTransferMenuEnabled) View.VISIBLE else View.GONE

            // Listeners are set again on every bind and capture this row's quant, replacing those
            // left by an earlier binding of the recycled view. If the location has no key, the tap
            // does nothing.
            binding.title.setOnClickListener {
                quant.location?.key?.let {
                    clickListener.onLocationItem(it)
                }
            }
            // The label, colon, value and arrow all trigger the same package action; each does
            // nothing when the package key is null.
            binding.quantPackLabel.setOnClickListener {
                quant.`package`?.key?.let {
                    clickListener.onPackageClicked(it)
                }
            }
            binding.quantPackColon.setOnClickListener {
                quant.`package`?.key?.let {
                    clickListener.onPackageClicked(it)
                }
            }
            binding.quantPackValue.setOnClickListener {
                quant.`package`?.key?.let {
                    clickListener.onPackageClicked(it)
                }
            }
            binding.quantPackImageArrow.setOnClickListener {
                quant.`package`?.key?.let {
                    clickListener.onPackageClicked(it)
                }
            }
            // The transfer callback fires whatever fields are null, passing the quant's values
            // unchanged apart from wrapping the location.
            binding.btnTransfer.setOnClickListener {
                clickListener.onTransferProduct(
                    ErpRecord(quant.location),
                    quant.product,
                    quant.lot,
                    quant.`package`,
                    quant.owner
                )
            }
        }

    }

    /**
     * Renders the lot summary row: name, product, quantity, four lot dates and company, plus a
     * details icon. Like the quantity holder, it is built only through create.
     */
    class LotHeaderViewHolder private constructor(
        private val binding: ListItemInfoLotBinding,
        private val clickListener: ClickListener,
    ) : ViewHolder<QuickInfoListItem.InfoLotItem.LotHeader>(binding.root) {

        companion object {
            fun create(parent: ViewGroup, clickListener: ClickListener): LotHeaderViewHolder {
                return LotHeaderViewHolder(
                    ListItemInfoLotBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    ),
                    clickListener,
                )
            }
        }

        override fun bind(item: QuickInfoListItem.InfoLotItem.LotHeader) {
            val lot = item.lot
            // The lot name view is hidden when the name is null or empty, rather than being
            // cleared.
            lot.name?.takeIf { it.isNotEmpty() }?.let {
                binding.lotText.visibility = View.VISIBLE
                binding.lotText.text = it
            } ?: run { binding.lotText.visibility = View.GONE }

            lot.product?.value?.takeIf { it.isNotEmpty() }?.let {
                binding.productLabel.visibility = View.VISIBLE
                binding.productColon.visibility = View.VISIBLE
                binding.productValue.visibility = View.VISIBLE
                binding.productImageArrow.visibility = View.VISIBLE
                binding.productValue.text = it
            } ?: run {
                binding.productLabel.visibility = View.GONE
                binding.productColon.visibility = View.GONE
                binding.productValue.visibility = View.GONE
                binding.productImageArrow.visibility = View.GONE
            }

            // Unlike quantity rows, a zero quantity is still shown here, while a negative one
            // hides the group; for example -2 shows no quantity line at all.
            lot.quantity
                .takeIf { it >= 0 }
                ?.let { ValueHelper.floatToString(it) + (lot.uom?.value?.let { " $it" } ?: "") }
                ?.let {
                    binding.qtyLabel.visibility = View.VISIBLE
                    binding.qtyColon.visibility = View.VISIBLE
                    binding.qtyValue.visibility = View.VISIBLE
                    binding.qtyValue.text = it
                } ?: run {
                    binding.qtyLabel.visibility = View.GONE
                    binding.qtyColon.visibility = View.GONE
                    binding.qtyValue.visibility = View.GONE
                }

            // Each of the four lot dates uses this pattern: show the group and format through
            // setDateWithTranslation, or hide it when the date is null.
            lot.bestBeforeDate?.let { date ->
                binding.bestDateLabel.visibility = View.VISIBLE
                binding.bestDateColon.visibility = View.VISIBLE
                binding.bestDateValue.visibility = View.VISIBLE
                setDateWithTranslation(binding.bestDateValue, date)
            } ?: run {
                binding.bestDateLabel.visibility = View.GONE
                binding.bestDateColon.visibility = View.GONE
                binding.bestDateValue.visibility = View.GONE
            }

            lot.removalDate?.let { date ->
                binding.removalDateLabel.visibility = View.VISIBLE
                binding.removalDateColon.visibility = View.VISIBLE
                binding.removalDateValue.visibility = View.VISIBLE
                setDateWithTranslation(binding.removalDateValue, date)
            } ?: run {
                binding.removalDateLabel.visibility = View.GONE
                binding.removalDateColon.visibility = View.GONE
                binding.removalDateValue.visibility = View.GONE
            }

            lot.alertDate?.let { date ->
                binding.alertDateLabel.visibility = View.VISIBLE
                binding.alertDateColon.visibility = View.VISIBLE
                binding.alertDateValue.visibility = View.VISIBLE
                setDateWithTranslation(binding.alertDateValue, date)
            } ?: run {
                binding.alertDateLabel.visibility = View.GONE
                binding.alertDateColon.visibility = View.GONE
                binding.alertDateValue.visibility = View.GONE
            }

            lot.lifeDate?.let { date ->
                binding.endDateLabel.visibility = View.VISIBLE
                binding.endDateColon.visibility = View.VISIBLE
                binding.endDateValue.visibility = View.VISIBLE
                setDateWithTranslation(binding.endDateValue, date)
            } ?: run {
                binding.endDateLabel.visibility = View.GONE
                binding.endDateColon.visibility = View.GONE
                binding.endDateValue.visibility = View.GONE
            }

            // The company group is shown whenever the value is non-null, even if it is empty;
            // there is no isNotEmpty check here, unlike the other fields.
            lot.companyId?.value?.let {
                binding.companyLabel.visibility = View.VISIBLE
                binding.companyColon.visibility = View.VISIBLE
                binding.companyValue.visibility = View.VISIBLE
                binding.companyValue.text = it
            } ?: run {
                binding.companyLabel.visibility = View.GONE
                binding.companyColon.visibility = View.GONE
                binding.companyValue.visibility = View.GONE
            }

            // A single listener instance is shared by all four product views. It does nothing when
            // the product has no key.
            View.OnClickListener {
                lot.product?.key?.let { clickListener.onItemProduct(it) }
            }.let {
                binding.productLabel.setOnClickListener(it)
                binding.productColon.setOnClickListener(it)
                binding.productValue.setOnClickListener(it)
                binding.productImageArrow.setOnClickListener(it)
            }

            // The whole lot object is passed on, not just its key, so the receiver gets the same
            // data this row displays.
            binding.ivDetails.setOnClickListener {
                clickListener.onLotDetails(lot)
            }
        }

        /**
         * The translation helper's result is checked by type: a String is shown as is, a Date is
         * formatted with ValueHelper.formatDate, and any other result, null included, leaves the
         * text untouched.
         */
        private fun setDateWithTranslation(textView: TextView, date: Date) {
            ValueHelper.applyDateTimeTranslationWithoutTimezone(
                textView.context,
                date,
                ErpFieldType.DATE_TIME
            ).let { displayDate ->
                when (displayDate) {
                    is String -> {
                        textView.text = displayDate
                    }
                    is Date -> {
                        textView.text = ValueHelper.formatDate(displayDate)
                    }
                }
            }
        }
    }

    /**
     * Each view type maps to one holder factory, and an unknown type throws. The unchecked cast
     * holds only because getItemViewType returns the header type solely for LotHeader items and
     * the item type solely for QuantityItem.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder<QuickInfoListItem.InfoLotItem> {
        return when(viewType) {
            VIEW_TYPE_HEADER -> LotHeaderViewHolder.create(parent, clickListener)
            VIEW_TYPE_ITEM -> QuantityItemViewHolder.create(parent, clickListener)
            else -> throw IllegalStateException()
        } as ViewHolder<QuickInfoListItem.InfoLotItem>
    }

    /**
     * Each holder receives the item at its position and binds it to its own narrowed subtype.
     */
    override fun onBindViewHolder(holder: ViewHolder<QuickInfoListItem.InfoLotItem>, position: Int) {
        getItem(position)?.let {
            holder.bind(it)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // This when has no else branch, so adding another InfoLotItem subtype requires a new
        // branch here, a new constant and a holder in onCreateViewHolder.
        return when(getItem(position)) {
            is QuickInfoListItem.InfoLotItem.LotHeader -> VIEW_TYPE_HEADER
            is QuickInfoListItem.InfoLotItem.QuantityItem -> VIEW_TYPE_ITEM
        }
    }

    // Items are never treated as the same, so every list update rebinds all rows.
    private object Comparator : DiffUtil.ItemCallback<QuickInfoListItem.InfoLotItem>() {
        /**
         * With both callbacks returning false, DiffUtil counts each old row as removed and each
         * new row as inserted. Row identity is therefore never carried across a submitted list.
         */
        override fun areItemsTheSame(oldItem: QuickInfoListItem.InfoLotItem, newItem: QuickInfoListItem.InfoLotItem) = false
        override fun areContentsTheSame(oldItem: QuickInfoListItem.InfoLotItem, newItem: QuickInfoListItem.InfoLotItem) = false
    }
}
