/*
 * Shows the stock held at one place as a RecyclerView list, with header rows for a location or a
 * package followed by one row per stock quantity. getItemViewType maps each item subtype to a view
 * type, onCreateViewHolder builds the matching holder, and onBindViewHolder hands the item to that
 * holder's bind. Each holder fills a shared row layout by showing or hiding label, colon and value
 * views field by field. Every tap is passed on to the ClickListener given to the adapter, so the
 * adapter itself never navigates or edits data.
 */
package com.bririzo.merp.ui.warehouse.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bririzo.merp.R
import com.bririzo.merp.databinding.ListItemInfoExtendedChildBinding
import com.bririzo.merp.databinding.ListItemInfoLocationGroupBinding
import com.bririzo.merp.remote.ErpService
import com.bririzo.merp.remote.dto.response.model.ErpId
import com.bririzo.merp.remote.dto.response.model.ErpIdPair
import com.bririzo.merp.remote.dto.response.model.ErpRecord
import com.bririzo.merp.ui.util.ErpFieldType
import com.bririzo.merp.ui.warehouse.model.ProductVariant
import com.bririzo.merp.ui.warehouse.model.QuickInfoListItem
import com.bririzo.merp.ui.warehouse.model.StockQuantity
import com.bririzo.merp.util.BuildFlavorUtil
import com.bririzo.merp.util.ValueHelper
import com.bririzo.merp.util.getColorFromAttr

/**
 * The adapter keeps no state of its own beyond the listener and the ListAdapter's current list, so
 * each row's look depends only on its item and on whether the list holds a package header.
 */
class InfoLocationRecyclerAdapter(private val listener: ClickListener) :
    ListAdapter<QuickInfoListItem.InfoLocationItem, InfoLocationRecyclerAdapter.ViewHolder<QuickInfoListItem.InfoLocationItem>>(
        Comparator
    ) {
    /**
     * Callbacks raised by the holders; each holder receives this same instance through its create
     * factory.
     */
    interface ClickListener {
        fun onItemClick(quant: StockQuantity)
        fun onClickAction(action: String, stockQuantity: StockQuantity)
        fun onLocationClick(location: ErpId?)
        fun onPackageClick(pack: ErpId?)
        fun onLotClick(lot: ErpId?)
        fun onProductItem(erpId: ErpId)
        fun onReplenishAction(location: ErpRecord)
        /**
         * The nullable lot, package and owner are filled from the matching quantity fields, which
         * may be absent.
         */
        fun onTransferProductFromLocation(
            location: ErpRecord,
            product: ErpIdPair,
            lot: ErpIdPair?,
            mPackage: ErpIdPair?,
            mOwner: ErpIdPair?,
        )
    }

    companion object {
        /**
         * Public so a ClickListener can tell the update action apart in onClickAction.
         */
        const val UPDATE_QUANTITY_ACTION = "action_view_change_product_quantity"
        /**
         * These four ids must stay distinct, since RecyclerView pools recycled holders by view
         * type.
         */
        private const val VIEW_TYPE_HEADER_LOCATION = 1
        private const val VIEW_TYPE_HEADER_PACKAGE = 2
        private const val VIEW_TYPE_LIST_ITEM = 3
        private const val VIEW_TYPE_LIST_ITEM_IN_PACKAGE = 4
    }

    /**
     * The cast at the end is unchecked and only holds because getItemViewType returns each id for
     * exactly one item subtype, so bind is never handed an item of another subtype.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder<QuickInfoListItem.InfoLocationItem> {
        return when (viewType) {
            VIEW_TYPE_HEADER_LOCATION -> LocationHeaderViewHolder.create(parent, listener)
            VIEW_TYPE_HEADER_PACKAGE -> PackageHeaderViewHolder.create(parent, listener)
            // The package-header flag is carried by the view type, so a recycled holder is only
            // reused for rows whose list has the same flag.
            VIEW_TYPE_LIST_ITEM -> QuantityItemViewHolder.create(
                parent,
                listener,
                false
            )
            VIEW_TYPE_LIST_ITEM_IN_PACKAGE -> QuantityItemViewHolder.create(parent, listener, true)
            else -> throw IllegalStateException()
        } as ViewHolder<QuickInfoListItem.InfoLocationItem>
    }

    /**
     * Delegates all drawing to the holder, which must reset every view it touches because holders
     * are reused for other items.
     */
    override fun onBindViewHolder(
        holder: ViewHolder<QuickInfoListItem.InfoLocationItem>,
        position: Int
    ) {
        val item = this.getItem(position)
        item?.let { holder.bind(it) }
    }

    /**
     * The when has no else, so these three branches cover every item subtype. For a list like
     * [PackageHeader, QuantityItem, QuantityItem] both quantity rows get type 4, while for
     * [LocationHeader, QuantityItem] the row gets type 3; the whole current list is scanned for
     * each quantity row.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is QuickInfoListItem.InfoLocationItem.Header.LocationHeader -> VIEW_TYPE_HEADER_LOCATION
            is QuickInfoListItem.InfoLocationItem.Header.PackageHeader -> VIEW_TYPE_HEADER_PACKAGE
            is QuickInfoListItem.InfoLocationItem.QuantityItem ->
                if (currentList.any { it is QuickInfoListItem.InfoLocationItem.Header.PackageHeader })
                    VIEW_TYPE_LIST_ITEM_IN_PACKAGE else VIEW_TYPE_LIST_ITEM
        }
    }

    /**
     * Draws a location header with its name, type, barcode and parent, plus a replenish button.
     */
    class LocationHeaderViewHolder private constructor(
        private val binding: ListItemInfoLocationGroupBinding,
        private val listener: ClickListener
    ) : ViewHolder<QuickInfoListItem.InfoLocationItem.Header.LocationHeader>(binding.root) {

        override fun bind(item: QuickInfoListItem.InfoLocationItem.Header.LocationHeader) {
            val location = item.location

            binding.apply {
                // The label text and arrow are set on every bind because PackageHeaderViewHolder
                // uses the same layout with a different label and a visible arrow.
                locationBarcodeLabel.setText(R.string.label_location_barcode)
                locationBarcodeImageArrow.visibility = View.GONE

                // The replenish callback gets the whole location record, not just its id.
                btnReplenish.setOnClickListener {
                    listener.onReplenishAction(location)
                }

                // Location field
                location.name!!.takeIf { it.isNotEmpty() }?.let {
                    // Reached only for a non-empty name; a null name fails the non-null assertion
                    // above instead of hiding the title.
                    locationTitle.visibility = View.VISIBLE
                    locationTitle.text = it
                } ?: run {
                    locationTitle.visibility = View.GONE
                }

                // Location type
                location.locationType?.apply {
                    // Any non-null location type shows the row, even one with an empty title.
                    val locationType = this.title
                    locationTypeLabel.visibility = View.VISIBLE
                    locationTypeColon.visibility = View.VISIBLE
                    locationTypeValue.visibility = View.VISIBLE
                    locationTypeValue.setText(locationType)
                } ?: run {
                    locationTypeLabel.visibility = View.GONE
                    locationTypeColon.visibility = View.GONE
                    locationTypeValue.visibility = View.GONE
                }

                // Location Barcode
                location.locationBarcode?.takeIf { it.isNotEmpty() }?.let {
                    locationBarcodeLabel.visibility = View.VISIBLE
                    locationBarcodeColon.visibility = View.VISIBLE
                    locationBarcodeValue.visibility = View.VISIBLE
                    locationBarcodeValue.text = it
                } ?: run {
                    locationBarcodeLabel.visibility = View.GONE
                    locationBarcodeColon.visibility = View.GONE
                    locationBarcodeValue.visibility = View.GONE
                }

                // Parent location
                location.parentLocation?.value?.takeIf { it.isNotEmpty() }?.let {
                    locationParentLabel.visibility = View.VISIBLE
                    locationParentColon.visibility = View.VISIBLE
                    locationParentValue.visibility = View.VISIBLE
                    // With the short-name setting on, "WH/Stock/Shelf 1" becomes "Shelf 1"; a
                    // value without '/' is shown whole, since substringAfterLast then returns the
                    // full string.
                    val value =
                        if (item.quickInfoSettingsData.showShortLocationName) it.substringAfterLast('/') else it
                    locationParentValue.text = value
                } ?: run {
                    locationParentLabel.visibility = View.GONE
                    locationParentColon.visibility = View.GONE
                    locationParentValue.visibility = View.GONE
                }
            }
        }

        companion object {
            fun create(parent: ViewGroup, listener: ClickListener): LocationHeaderViewHolder {
                val binding = ListItemInfoLocationGroupBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                return LocationHeaderViewHolder(binding, listener)
            }
        }
    }

    /**
     * Draws a package header in the location-group layout: the package name as title and its
     * location as a tappable barcode row.
     */
    class PackageHeaderViewHolder private constructor(
        private val binding: ListItemInfoLocationGroupBinding,
        private val clickListener: ClickListener
    ) : ViewHolder<QuickInfoListItem.InfoLocationItem.Header.PackageHeader>(binding.root) {

        override fun bind(item: QuickInfoListItem.InfoLocationItem.Header.PackageHeader) {
            val pack = item.pack

            binding.apply {
                // A missing location hides the whole barcode row, arrow included.
                pack.location?.apply {
                    locationBarcodeLabel.setText(R.string.label_location)
                    locationBarcodeImageArrow.visibility = View.VISIBLE

                    // Tap listeners go on every part of the row, so a tap anywhere on label,
                    // colon, value or arrow opens the location; they are attached only when the
                    // location has a key.
                    key?.let { locationId ->
                        val onClickLocationListener =
                            View.OnClickListener { clickListener.onLocationClick(locationId) }

                        locationBarcodeLabel.setOnClickListener(onClickLocationListener)
                        locationBarcodeColon.setOnClickListener(onClickLocationListener)
                        locationBarcodeValue.setOnClickListener(onClickLocationListener)
                        locationBarcodeImageArrow.setOnClickListener(onClickLocationListener)
                    }

                    // A present location with an empty display value still hides the row.
                    value?.takeIf { it.isNotEmpty() }?.let {
                        locationBarcodeLabel.visibility = View.VISIBLE
                        locationBarcodeColon.visibility = View.VISIBLE
                        locationBarcodeValue.visibility = View.VISIBLE
                        locationBarcodeImageArrow.visibility = View.VISIBLE
                        locationBarcodeValue.text = it
                    } ?: run {
                        locationBarcodeLabel.visibility = View.GONE
                        locationBarcodeColon.visibility = View.GONE
                        locationBarcodeValue.visibility = View.GONE
                        locationBarcodeImageArrow.visibility = View.GONE
                    }
                } ?: run {
                    // Location Barcode
                    locationBarcodeLabel.visibility = View.GONE
                    locationBarcodeColon.visibility = View.GONE
                    locationBarcodeValue.visibility = View.GONE
                    locationBarcodeImageArrow.visibility = View.GONE
                }


                // Pack field
                pack.name?.takeIf { it.isNotEmpty() }?.let {
                    // Shown only for a non-empty package name.
                    locationTitle.visibility = View.VISIBLE
                    locationTitle.text = it
                } ?: run {
                    locationTitle.visibility = View.GONE
                }

                // Location type
                locationTypeLabel.visibility = View.GONE
                // Location type and parent rows never apply to a package, so they are always
                // hidden here.
                locationTypeColon.visibility = View.GONE
                locationTypeValue.visibility = View.GONE

                // Parent location
                locationParentLabel.visibility = View.GONE
                locationParentColon.visibility = View.GONE
                locationParentValue.visibility = View.GONE
            }
        }

        companion object {
            fun create(parent: ViewGroup, listener: ClickListener): PackageHeaderViewHolder {
                val binding = ListItemInfoLocationGroupBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                return PackageHeaderViewHolder(binding, listener)
            }
        }
    }

    /**
     * Draws one stock quantity row. containsStockQuantPackage is fixed when the holder is created
     * and is true for lists that hold a package header, where package details already appear in
     * the header.
     */
    class QuantityItemViewHolder private constructor(
        private val binding: ListItemInfoExtendedChildBinding,
        private val clickListener: ClickListener,
        private val containsStockQuantPackage: Boolean
    ) : ViewHolder<QuickInfoListItem.InfoLocationItem.QuantityItem>(binding.root) {

        /**
         * Each optional field shows its label, colon and value together or hides all three, so the
         * row never shows a label without a value.
         */
        override fun bind(item: QuickInfoListItem.InfoLocationItem.QuantityItem) {
            val quant = item.quantity
            binding.apply {
                title.text = quant.product?.value
                quantQtyValue.text = quant.quantity.toString()
                // Negative stock, e.g. -2.0, is drawn in red; zero and positive amounts use the
                // theme colour.
                if (quant.quantity < 0)
                    quantQtyValue.setTextColor(root.context.resources.getColor(R.color.red))
                else
                    quantQtyValue.setTextColor(root.context.getColorFromAttr(R.attr.darkBlue90))

                // Owner
                quant.owner?.value?.takeIf { it.isNotEmpty() }?.let {
                    quantOwnerLabel.visibility = View.VISIBLE
                    quantOwnerColon.visibility = View.VISIBLE
                    quantOwnerValue.visibility = View.VISIBLE
                    quantOwnerValue.text = it
                } ?: run {
                    quantOwnerLabel.visibility = View.GONE
                    quantOwnerColon.visibility = View.GONE
                    quantOwnerValue.visibility = View.GONE
                }

                // Package
                quant.getPackage()?.value
                    ?.takeIf { !containsStockQuantPackage && it.isNotEmpty() }
                    ?.let {
                        // The package row appears only outside package lists and only for a
                        // non-empty package name, since inside a package list the header already
                        // names it.
                        quantPackLabel.visibility = View.VISIBLE
                        quantPackColon.visibility = View.VISIBLE
                        quantPackValue.visibility = View.VISIBLE
                        quantPackImageArrow.visibility = View.VISIBLE
                        quantPackValue.text = it
                    } ?: run {
                    quantPackLabel.visibility = View.GONE
                    quantPackColon.visibility = View.GONE
                    quantPackValue.visibility = View.GONE
                    quantPackImageArrow.visibility = View.GONE
                }

                // Lot/Serial
                quant.lot?.value?.takeIf { it.isNotEmpty() }?.let {
                    // Lot row views, including the arrow, are shown together only for a non-empty
                    // lot name.
                    quantLotLabel.visibility = View.VISIBLE
                    quantLotColon.visibility = View.VISIBLE
                    quantLotValue.visibility = View.VISIBLE
                    quantLotImageArrow.visibility = View.VISIBLE
                    quantLotValue.text = it

                    // Serialize text
                    if (ErpService.getInstance().isV13AndHigher) {
                        // The "tracking" value is compared with the serial tracking state's name;
                        // a match labels the row as a serial number and anything else as a lot.
                        val serialTracking =
                            quant.get<String>("tracking") == ProductVariant.TrackingState.serial.name
                        if (serialTracking)
                            quantLotLabel.setText(R.string.label_serial)
                        else
                            quantLotLabel.setText(R.string.label_lot)
                    }
                } ?: run {
                    quantLotLabel.visibility = View.GONE
                    quantLotColon.visibility = View.GONE
                    quantLotValue.visibility = View.GONE
                    quantLotImageArrow.visibility = View.GONE
                }

                // Reserved qty
                quant.reservedQuantity.takeIf { it > 0f }?.let {
                    // Reserved amount is shown only when greater than zero, so 0.0 hides the row.
                    quantReservedQtyLabel.visibility = View.VISIBLE
                    quantReservedQtyColon.visibility = View.VISIBLE
                    quantReservedQtyValue.visibility = View.VISIBLE
                    quantReservedQtyValue.text = it.toString()
                } ?: run {
                    quantReservedQtyLabel.visibility = View.GONE
                    quantReservedQtyColon.visibility = View.GONE
                    quantReservedQtyValue.visibility = View.GONE
                }

                // Incoming date
                quant.incomingDate?.let { date ->
                    val dateText = ValueHelper.applyDateTimeTranslationWithoutTimezone(
                        root.context,
                        date,
                        ErpFieldType.DATE_TIME
                    )?.toString()
                    // The incoming date row is shown only when the date formats to text; a null
                    // date hides it.
                    dateText?.let {
                        quantIncomingDateLabel.visibility = View.VISIBLE
                        quantIncomingDateColon.visibility = View.VISIBLE
                        quantIncomingDateValue.visibility = View.VISIBLE
                        quantIncomingDateValue.text = it
                    }
                } ?: run {
                    quantIncomingDateLabel.visibility = View.GONE
                    quantIncomingDateColon.visibility = View.GONE
                    quantIncomingDateValue.visibility = View.GONE
                }

                // Expiration date
                quant.expirationDate?.let { date ->
                    val dateText = ValueHelper.applyDateTimeTranslationWithoutTimezone(
                        root.context,
                        date,
                        ErpFieldType.DATE_TIME
                    )?.toString()
                    // Same rule as the incoming date: shown only when the expiration date formats
                    // to text.
                    dateText?.let {
                        quantExpirationDateLabel.visibility = View.VISIBLE
                        quantExpirationDateColon.visibility = View.VISIBLE
                        quantExpirationDateValue.visibility = View.VISIBLE
                        quantExpirationDateValue.text = it
                    }
                } ?: run {
                    quantExpirationDateLabel.visibility = View.GONE
                    quantExpirationDateColon.visibility = View.GONE
                    quantExpirationDateValue.visibility = View.GONE
                }

                // Transfer needs ungrouped quants, the internal transfer menu enabled and a list
                // without a package header. With grouping on, the button is hidden whatever the
                // other settings are.
                btnTransfer.visibility =
                    if (!item.quickInfoSettingsData.isGroupingQuants &&
                        item.quickInfoSettingsData.isInternalTransferMenuEnabled &&
                        !containsStockQuantPackage
                    ) View.VISIBLE else View.GONE
                // Update needs both the update and instant inventory settings, plus either a
                // package list or ungrouped quants. With grouping on, it shows in a package list
                // but is hidden in a plain location list.
                btnUpdate.visibility =
                    if (item.quickInfoSettingsData.isAllowUpdateQtyOnHand &&
                        item.quickInfoSettingsData.isInstantInventoryMenuEnabled &&
                        (containsStockQuantPackage || !item.quickInfoSettingsData.isGroupingQuants)
                    ) View.VISIBLE else View.GONE

                // Amtech flavor features
                if (BuildFlavorUtil.isAmtech) {
                    // For this flavor the category value is used directly as a background resource
                    // id, and null or 0 hides the state view; other flavors leave the view
                    // untouched.
                    if (quant.productVariant?.tlsCategory != null && quant.productVariant?.tlsCategory != 0) {
                        stateView.visibility = View.VISIBLE
                        stateView.setBackgroundResource(quant.productVariant?.tlsCategory!!)
                    } else {
                        stateView.visibility = View.GONE
                    }
                }

                // Listeners
                root.setOnClickListener {
                    // Tapping anywhere else on the row reports the whole quantity.
                    clickListener.onItemClick(quant)
                }

                // The action string lets a shared onClickAction handler tell this button apart
                // from other actions.
                btnUpdate.setOnClickListener {
                    clickListener.onClickAction(UPDATE_QUANTITY_ACTION, quant)
                }

                // A product without a key makes the title tap do nothing.
                title.setOnClickListener {
                    quant.product?.key?.let {
                        clickListener.onProductItem(it)
                    }
                }

                // One listener shared by all parts of the lot row; a lot without a key ignores the
                // tap.
                val onClickLotListener = View.OnClickListener {
                    quant.lot?.key?.let {
                        clickListener.onLotClick(it)
                    }
                }

                quantLotLabel.setOnClickListener(onClickLotListener)
                quantLotColon.setOnClickListener(onClickLotListener)
                quantLotValue.setOnClickListener(onClickLotListener)
                quantLotImageArrow.setOnClickListener(onClickLotListener)

                // Package taps are ignored in package lists even though the listeners are still
                // attached, matching the hidden package row there.
                val onClickPackageListener = View.OnClickListener {
                    if (!containsStockQuantPackage)
                        quant.getPackage()?.key?.let {
                            clickListener.onPackageClick(it)
                        }
                }

                quantPackLabel.setOnClickListener(onClickPackageListener)
                quantPackColon.setOnClickListener(onClickPackageListener)
                quantPackValue.setOnClickListener(onClickPackageListener)
                quantPackImageArrow.setOnClickListener(onClickPackageListener)

                // Transfer product from the location
                btnTransfer.setOnClickListener {
                    // The quantity's location is wrapped in an ErpRecord because the transfer
                    // callback takes a full record rather than an id pair.
                    val location = ErpRecord(quant.location)
                    clickListener.onTransferProductFromLocation(
                        location = location,
                        product = quant.product,
                        lot = quant.lot,
                        mPackage = quant.getPackage(),
                        mOwner = quant.owner
                    )
                }
            }
        }

        companion object {
            /**
             * The flag is passed through to the holder so it stays fixed for that holder's whole
             * life, which is why the adapter uses separate view types for the two cases.
             */
            fun create(
                parent: ViewGroup,
                listener: ClickListener,
                containsStockQuantPackage: Boolean
            ): QuantityItemViewHolder {
                // Inflating with attachToRoot false leaves adding the view to the RecyclerView,
                // while the parent still supplies layout parameters.
                val binding = ListItemInfoExtendedChildBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                return QuantityItemViewHolder(binding, listener, containsStockQuantPackage)
            }
        }
    }

    /**
     * Both checks always return false, so DiffUtil never matches an old item to a new one, and
     * each submitted list is applied as removals and insertions rather than in-place updates.
     */
    private object Comparator :
        DiffUtil.ItemCallback<QuickInfoListItem.InfoLocationItem>() {
        override fun areItemsTheSame(
            oldItem: QuickInfoListItem.InfoLocationItem,
            newItem: QuickInfoListItem.InfoLocationItem
        ): Boolean {
            return false
        }

        override fun areContentsTheSame(
            oldItem: QuickInfoListItem.InfoLocationItem,
            newItem: QuickInfoListItem.InfoLocationItem
        ): Boolean {
            return false
        }
    }

    /**
     * Base for all three holders. Each binds one item subtype, and the in-variance lets a holder
     * for the general item type stand where a subtype holder is expected.
     */
    abstract class ViewHolder<in T : QuickInfoListItem.InfoLocationItem>(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: T)
    }
}
