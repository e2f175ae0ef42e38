/*
 * Shows a product's quick-info screen as one list: a header row for the product variant, then one
 * row per stock quantity record. getItemViewType maps each item subclass to a view type,
 * onCreateViewHolder builds the matching holder, and each holder's bind fills its views and routes
 * taps to the one ClickListener passed in. Holders are recycled, so bind sets each optional label,
 * colon and value group to visible or gone on every call. What shows also depends on the build
 * flavor, ErpService version and behavior checks, and the settings carried on each item.
 */
package com.bririzo.merp.ui.warehouse.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.toolbox.ImageLoader
import com.bririzo.merp.R
import com.bririzo.merp.databinding.ListItemInfoExtendedChildBinding
import com.bririzo.merp.databinding.ListItemInfoProductGroupNewBinding
import com.bririzo.merp.remote.ErpService
import com.bririzo.merp.remote.dto.response.model.ErpId
import com.bririzo.merp.remote.dto.response.model.ErpIdPair
import com.bririzo.merp.remote.dto.response.model.ErpRecord
import com.bririzo.merp.ui.util.ErpFieldType
import com.bririzo.merp.ui.warehouse.model.ProductVariant
import com.bririzo.merp.ui.warehouse.model.QuickInfoListItem
import com.bririzo.merp.ui.warehouse.model.StockQuantity
import com.bririzo.merp.ui.warehouse.util.ProductType
import com.bririzo.merp.util.BuildFlavorUtil
import com.bririzo.merp.util.CustomBehavior
import com.bririzo.merp.util.ValueHelper
import com.bririzo.merp.util.VolleyHelper
import com.bririzo.merp.util.getColorFromAttr

/**
 * The list passed to submitList should start with a ProductHeader and go on with QuantityItem
 * rows; the adapter itself only looks at each item's subclass.
 */
class InfoProductRecyclerAdapter(
    private val clickListener: ClickListener
) : ListAdapter<QuickInfoListItem.InfoProductItem, InfoProductRecyclerAdapter.ViewHolder<QuickInfoListItem.InfoProductItem>>(Comparator) {

    companion object {
        /**
         * Action keys passed to ClickListener.onClickAction along with the id of the record they
         * concern. The listener gets only this string and an ErpId, so each value must stay
         * distinct.
         */
        const val UPDATE_QUANTITY_ACTION = "action_view_change_product_quantity"
        const val SET_BARCODE = "set_barcode"
        const val REPLENISH = "action_replenish"
        const val TRANSFER_ACTION = "transfer_action"
        const val PROCUREMENT_REQUEST_ACTION = "act_make_procurement"

        //action for click open lot record
        const val OPEN_LOT = "open_lot"

        //action for click open package record
        const val OPEN_PACKAGE = "open_package"

        //action for click open location record
        const val OPEN_LOCATION = "open_location"

        //action for click open product image
        const val OPEN_IMAGE = "open_image"
        const val EDIT_REF_FACE = "edit_ref"

        //action for open forecasted stock
        const val OPEN_FORECASTED = "open_forecasted"

        /**
         * Returned by getItemViewType and read back in onCreateViewHolder; the two must agree.
         */
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_ITEM = 2
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder<QuickInfoListItem.InfoProductItem> {
        // The unchecked cast works because getItemViewType returns VIEW_TYPE_HEADER only for
        // ProductHeader items and VIEW_TYPE_ITEM only for QuantityItem items, so each holder is
        // only ever handed the subclass it binds. Any other view type throws.
        return when (viewType) {
            VIEW_TYPE_HEADER -> ProductHeaderViewHolder.create(parent, clickListener)
            VIEW_TYPE_ITEM -> QuantityItemViewHolder.create(parent, clickListener)
            else -> throw IllegalStateException()
        } as ViewHolder<QuickInfoListItem.InfoProductItem>
    }

    override fun onBindViewHolder(holder: ViewHolder<QuickInfoListItem.InfoProductItem>, position: Int) {
        getItem(position)?.let { holder.bind(it) }
    }

    /**
     * The when has no else branch, so it must cover every InfoProductItem subclass. A new subclass
     * needs a branch here, a view type constant and a case in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is QuickInfoListItem.InfoProductItem.ProductHeader -> VIEW_TYPE_HEADER
            is QuickInfoListItem.InfoProductItem.QuantityItem -> VIEW_TYPE_ITEM
        }
    }

    /**
     * Common base that lets the adapter call bind without knowing which concrete holder it holds.
     */
    abstract class ViewHolder<T : QuickInfoListItem.InfoProductItem>(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        abstract fun bind(item: T)
    }

    /**
     * Both checks always return false, so DiffUtil treats every item in a newly submitted list as
     * new. Each submitList therefore rebinds every row instead of keeping unchanged ones.
     */
    private object Comparator : DiffUtil.ItemCallback<QuickInfoListItem.InfoProductItem>() {

        override fun areItemsTheSame(
            oldItem: QuickInfoListItem.InfoProductItem,
            newItem: QuickInfoListItem.InfoProductItem
        ): Boolean {
            return false
        }

        override fun areContentsTheSame(
            oldItem: QuickInfoListItem.InfoProductItem,
            newItem: QuickInfoListItem.InfoProductItem
        ): Boolean {
            return false
        }
    }

    /**
     * Implemented by the screen that owns the adapter; the holders only report taps and do no
     * navigation or network work themselves.
     */
    interface ClickListener {

        /**
         * Used for every tap that needs just an action key from the companion object and a record
         * id: a product id, or a lot, package or location key.
         */
        fun onClickAction(action: String, erpId: ErpId)

        /**
         * Called from the details icon of a quantity row with that row's whole StockQuantity.
         */
        fun onItem(quant: StockQuantity)

        fun onItemProduct()

        /**
         * Called from the transfer button. Lot, package and owner are passed as they are and may
         * be null.
         */
        fun onTransferProduct(location: ErpRecord, product: ErpIdPair, lot: ErpIdPair?, mPackage: ErpIdPair?, mOwner: ErpIdPair?)
    }

    class ProductHeaderViewHolder private constructor(
        private val binding: ListItemInfoProductGroupNewBinding,
        private val clickListener: ClickListener
    ) : ViewHolder<QuickInfoListItem.InfoProductItem.ProductHeader>(binding.root) {

        /**
         * Pending image request for the bound product. It is kept so a rebind can cancel it before
         * the holder shows a different product.
         */
        private var imageContainer: ImageLoader.ImageContainer? = null

        /**
         * Every optional group is either shown and filled or hidden here. A recycled holder that
         * last showed another product would otherwise keep that product's values.
         */
        override fun bind(item: QuickInfoListItem.InfoProductItem.ProductHeader) {
            val productVariant = item.productVariant

            // The category is shown only if its value is non-empty and the slash-formatting helper
            // returns non-null. Otherwise the label, colon and value are hidden together.
            productVariant.productCategoryId
                ?.value
                ?.takeIf { it.isNotEmpty() }
                ?.let { ValueHelper.getSlashExcludedFormatString(it) }
                ?.let { category ->
                    binding.productCategoryLabel.visibility = View.VISIBLE
                    binding.productCategoryColon.visibility = View.VISIBLE

                    binding.productCategoryValue.visibility = View.VISIBLE
                    binding.productCategoryValue.text = category
                }
                ?: run {
                    binding.productCategoryLabel.visibility = View.GONE
                    binding.productCategoryColon.visibility = View.GONE

                    binding.productCategoryValue.visibility = View.GONE
                }

            // The update button needs a stockable PRODUCT type and both settings flags. INVISIBLE,
            // not GONE, keeps its space in the layout when it is hidden.
            binding.btnUpdate.visibility =
                if (productVariant.type == ProductType.PRODUCT &&
                    item.quickInfoSettingsData.isAllowUpdateQtyOnHand &&
                    item.quickInfoSettingsData.isInstantInventoryMenuEnabled
                ) View.VISIBLE else View.INVISIBLE

            binding.productTitle.text = productVariant.displayName

            // An EAN-13 that is null or empty hides its whole row.
            productVariant.ean13
                .takeIf { !it.isNullOrEmpty() }
                ?.let { barcode ->
                    binding.productEan13Label.visibility = View.VISIBLE
                    binding.productEan13Colon.visibility = View.VISIBLE

                    binding.productEan13Value.visibility = View.VISIBLE
                    binding.productEan13Value.text = barcode
                }
                ?: run {
                    binding.productEan13Label.visibility = View.GONE
                    binding.productEan13Colon.visibility = View.GONE

                    binding.productEan13Value.visibility = View.GONE
                }

            // Price, weight and volume are filled here for every product. In the Amtech flavor,
            // weight and volume are hidden again further down.
            binding.productPriceValue.text = "${ValueHelper.dataToString(productVariant.price)} ${productVariant.currencySymbol}"
            binding.productWeightValue.text = "${ValueHelper.dataToString(productVariant.productWeight)} ${productVariant.productWeightUnits}"
            binding.productVolumeValue.text = "${ValueHelper.dataToString(productVariant.productVolume)} ${productVariant.productVolumeUnits}"

            // Service products hide on-hand and forecasted quantities, and so does a missing unit
            // of measure: takeIf turns the unit into null for SERVICE, and the elvis branch hides
            // the rows. For example, qtyAvailable 5.0 with unit name Units passes the text 5.0 and
            // Units into format_float_uom.
            productVariant.unitOfMeasure?.value
                .takeIf { productVariant.type != ProductType.SERVICE }
                ?.let { unitOfMeasure ->
                    binding.productOnHandLabel.visibility = View.VISIBLE
                    binding.productOnHandColon.visibility = View.VISIBLE

                    binding.productOnHandValue.visibility = View.VISIBLE

                    binding.productForecastedLabel.visibility = View.VISIBLE
                    binding.productForecastedColon.visibility = View.VISIBLE

                    binding.productForecastedValue.visibility = View.VISIBLE
                    binding.productForecastedInfoButton.visibility = View.VISIBLE

                    binding.productOnHandValue.text = itemView.context.getString(R.string.format_float_uom, productVariant.qtyAvailable.toString(), unitOfMeasure)
                    binding.productForecastedValue.text = itemView.context.getString(R.string.format_float_uom, productVariant.qtyVirtualAvailable.toString(), unitOfMeasure)
                }
                ?: run {
                    binding.productOnHandLabel.visibility = View.GONE
                    binding.productOnHandColon.visibility = View.GONE

                    binding.productOnHandValue.visibility = View.GONE

                    binding.productForecastedLabel.visibility = View.GONE
                    binding.productForecastedColon.visibility = View.GONE

                    binding.productForecastedValue.visibility = View.GONE
                    binding.productForecastedInfoButton.visibility = View.GONE
                }

            // Cancel any request still running for the previous product, and clear the bitmap so
            // the old image does not show while the new one loads.
            imageContainer?.cancelRequest()
            imageContainer = null
            binding.productImage.setImageBitmap(null)

            // With image data, a URL for the product.product image of this variant is built and
            // loaded. Without it, a placeholder drawable is shown instead.
            productVariant.imageMedium
                .takeIf { !it.isNullOrEmpty() }
                ?.let {
                    val imageUrl = ErpService.getInstance().getDataService()
                        .createBinaryImageUrl("product.product", it, productVariant.id)
                    // The URL is removed from the helper's cache right before it is requested.
                    VolleyHelper.removeFromCache(imageUrl)
                    // Passing 0 for the default and error images means Volley's listener sets no
                    // placeholder of its own. The 300 values are the maximum width and height for
                    // the decoded bitmap.
                    imageContainer = VolleyHelper.getImageLoader()
                        .get(imageUrl, ImageLoader.getImageListener(binding.productImage, 0, 0), 300, 300)
                }
                ?: run {
                    binding.productImage.setImageDrawable(
                        ResourcesCompat.getDrawable(itemView.context.resources, R.drawable.ic_image_add, null)
                    )
                }

            // The Amtech flavor adds barcode, state, picking bin and replenishment fields and
            // hides weight, forecast and volume. Other flavors hide the Amtech-only fields so
            // recycled views stay consistent.
            if (BuildFlavorUtil.isAmtech()) {
                // The set-barcode button shows only while the variant has no barcode.
                binding.btnSetBarcode.visibility = if (productVariant.barcode.isNullOrEmpty()) View.VISIBLE else View.GONE
                // A non-zero tlsCategory is used directly as a background resource id for the
                // state view. Zero hides the view.
                productVariant.tlsCategory.takeIf { it != 0 }?.let {
                    binding.stateView.visibility = View.VISIBLE
                    binding.stateView.setBackgroundResource(it)
                } ?: run {
                    binding.stateView.visibility = View.GONE
                }

                // A null value hides the group. Any non-null number, zero included, is shown as
                // text.
                productVariant.pickingBinMax?.let { binning ->
                    binding.pickingBinMaxLabel.visibility = View.VISIBLE
                    binding.pickingBinMaxColon.visibility = View.VISIBLE

                    binding.pickingBinMaxValue.visibility = View.VISIBLE
                    binding.pickingBinMaxValue.text = binning.toString()
                } ?: run {
                    binding.pickingBinMaxLabel.visibility = View.GONE
                    binding.pickingBinMaxColon.visibility = View.GONE

                    binding.pickingBinMaxValue.visibility = View.GONE
                }

                productVariant.replenishmentPoint?.let { repPoints ->
                    binding.replenishmentPointLabel.visibility = View.VISIBLE
                    binding.replenishmentPointColon.visibility = View.VISIBLE

                    binding.replenishmentPointValue.visibility = View.VISIBLE
                    binding.replenishmentPointValue.text = repPoints.toString()
                } ?: run {
                    binding.replenishmentPointLabel.visibility = View.GONE
                    binding.replenishmentPointColon.visibility = View.GONE

                    binding.replenishmentPointValue.visibility = View.GONE
                }

                // Labels below should be hidden in Amtech
                binding.productWeightLabel.visibility = View.GONE
                binding.productWeightColon.visibility = View.GONE
                binding.productWeightValue.visibility = View.GONE

                // These lines run after the unit-of-measure block, so in Amtech the forecast row
                // stays hidden even for stockable products.
                binding.productForecastedLabel.visibility = View.GONE
                binding.productForecastedColon.visibility = View.GONE
                binding.productForecastedValue.visibility = View.GONE
                binding.productForecastedInfoButton.visibility = View.GONE

                binding.productVolumeLabel.visibility = View.GONE
                binding.productVolumeColon.visibility = View.GONE
                binding.productVolumeValue.visibility = View.GONE

            } else {
                // Hidden outside Amtech so a holder never shows these fields.
                binding.pickingBinMaxLabel.visibility = View.GONE
                binding.pickingBinMaxColon.visibility = View.GONE
                binding.pickingBinMaxValue.visibility = View.GONE

                binding.replenishmentPointLabel.visibility = View.GONE
                binding.replenishmentPointColon.visibility = View.GONE
                binding.replenishmentPointValue.visibility = View.GONE
            }

            // The extra text is set only when the server reports this custom behavior.
            if (ErpService.getInstance().isCustomBehavior(CustomBehavior.MINISCHOGGI)) {
                binding.additionText.visibility = View.VISIBLE
                binding.additionText.text = productVariant.customMinisch
            }

            // Listeners are set again on every bind so they capture the product bound now, not one
            // from an earlier bind.
            binding.btnUpdate.setOnClickListener {
                clickListener.onClickAction(UPDATE_QUANTITY_ACTION, productVariant.id)
            }

            binding.btnSetBarcode.setOnClickListener {
                clickListener.onClickAction(SET_BARCODE, productVariant.id)
            }

            // The replenish button is shown and wired only for server version 10 or version 12 and
            // later.
            if (ErpService.getInstance().isV12AndHigher() || ErpService.getInstance().isV10()) {
                binding.btnReplenish.visibility = View.VISIBLE
                binding.btnReplenish.setOnClickListener {
                    clickListener.onClickAction(REPLENISH, productVariant.id)
                }
            }

            binding.productImage.setOnClickListener {
                //open product image
                clickListener.onClickAction(OPEN_IMAGE, productVariant.id)
            }

            binding.ivProductDetails.setOnClickListener {
                clickListener.onItemProduct()
            }

            // The info button copies the forecasted value's visibility. It therefore stays hidden
            // for services, for products without a unit, and in Amtech, even on version 14 and
            // later.
            if (ErpService.getInstance().isV14AndHigher()) {
                binding.productForecastedInfoButton.visibility = binding.productForecastedValue.visibility
                binding.productForecastedLabel.isClickable = true
                binding.productForecastedColon.isClickable = true
                binding.productForecastedValue.isClickable = true
                binding.productForecastedInfoButton.isClickable = true

                // A single listener is shared by the label, colon, value and info button, so a tap
                // anywhere on the forecast row opens the forecasted stock.
                val forecastTreeViewListener = View.OnClickListener {
                    clickListener.onClickAction(OPEN_FORECASTED, productVariant.id)
                }
                binding.productForecastedLabel.setOnClickListener(forecastTreeViewListener)
                binding.productForecastedColon.setOnClickListener(forecastTreeViewListener)
                binding.productForecastedValue.setOnClickListener(forecastTreeViewListener)
                binding.productForecastedInfoButton.setOnClickListener(forecastTreeViewListener)
            } else {
                // Below version 14 the forecast row is shown but cannot be tapped, and the info
                // button is always hidden.
                binding.productForecastedInfoButton.visibility = View.GONE
                binding.productForecastedLabel.isClickable = false
                binding.productForecastedColon.isClickable = false
                binding.productForecastedValue.isClickable = false
                binding.productForecastedInfoButton.isClickable = false
            }
        }

        companion object {

            /**
             * Inflates without attaching to the parent, because RecyclerView adds the item view
             * itself. The private constructor makes this the only way to build the holder.
             */
            fun create(parent: ViewGroup, clickListener: ClickListener): ProductHeaderViewHolder {
                val binding = ListItemInfoProductGroupNewBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                return ProductHeaderViewHolder(binding, clickListener)
            }
        }
    }

    /**
     * Binds one stock quantity row: location title, quantity, reserved quantity, owner, package,
     * lot and dates, plus taps that open the linked records or start a transfer.
     */
    class QuantityItemViewHolder private constructor(
        private val binding: ListItemInfoExtendedChildBinding,
        private val clickListener: ClickListener
    ): ViewHolder<QuickInfoListItem.InfoProductItem.QuantityItem>(binding.root) {

        override fun bind(item: QuickInfoListItem.InfoProductItem.QuantityItem) {
            val quantity = item.quantity

            // The expiration date is shown only if it exists and the date helper returns non-null
            // for it; the helper's result is displayed with toString.
            quantity.expirationDate
                ?.let { ValueHelper.applyDateTimeTranslationWithoutTimezone(itemView.context, it, ErpFieldType.DATE_TIME) }
                ?.let { date ->
                    binding.quantExpirationDateLabel.visibility = View.VISIBLE
                    binding.quantExpirationDateColon.visibility = View.VISIBLE

                    binding.quantExpirationDateValue.visibility = View.VISIBLE
                    binding.quantExpirationDateValue.text = date.toString()
                }
                ?: run {
                    binding.quantExpirationDateLabel.visibility = View.GONE
                    binding.quantExpirationDateColon.visibility = View.GONE

                    binding.quantExpirationDateValue.visibility = View.GONE
                }

            // The title is set only when the location has a name.
            quantity.location?.value?.let { binding.title.text = it }

            binding.quantQtyValue.text = quantity.quantity.toString()

            // Negative quantities are drawn in red, for example -2.0. Zero and positive ones use
            // the theme's darkBlue90 attribute.
            if (quantity.quantity < 0) {
                binding.quantQtyValue.setTextColor(itemView.resources.getColor(R.color.red))
            } else {
                binding.quantQtyValue.setTextColor(binding.root.context.getColorFromAttr(R.attr.darkBlue90))
            }

            // A reserved quantity of exactly 0.0f hides the group. Any other value is shown,
            // negative ones included.
            quantity.reservedQuantity
                .takeIf { it != 0.0f }
                ?.let { reservedQty ->
                    binding.quantReservedQtyLabel.visibility = View.VISIBLE
                    binding.quantReservedQtyColon.visibility = View.VISIBLE

                    binding.quantReservedQtyValue.visibility = View.VISIBLE
                    binding.quantReservedQtyValue.text = reservedQty.toString()
                }
                ?: run {
                    binding.quantReservedQtyLabel.visibility = View.GONE
                    binding.quantReservedQtyColon.visibility = View.GONE

                    binding.quantReservedQtyValue.visibility = View.GONE
                }

            // The transfer button depends only on the internal transfer setting carried on the
            // item.
            binding.btnTransfer.visibility = if (item.quickInfoSettingsData.isInternalTransferMenuEnabled) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // Owner, package and lot each hide their group when the record is missing or its
            // display name is null or empty.
            quantity.owner
                ?.value
                .takeIf { !it.isNullOrEmpty() }
                ?.let { ownerName ->
                    binding.quantOwnerLabel.visibility = View.VISIBLE
                    binding.quantOwnerColon.visibility = View.VISIBLE

                    binding.quantOwnerValue.visibility = View.VISIBLE
                    binding.quantOwnerValue.text = ownerName
                }
                ?: run {
                    binding.quantOwnerLabel.visibility = View.GONE
                    binding.quantOwnerColon.visibility = View.GONE

                    binding.quantOwnerValue.visibility = View.GONE
                }

            quantity.`package`
                ?.value
                .takeIf { !it.isNullOrEmpty() }
                ?.let { packageName ->
                    binding.quantPackLabel.visibility = View.VISIBLE
                    binding.quantPackColon.visibility = View.VISIBLE

                    binding.quantPackValue.visibility = View.VISIBLE
                    binding.quantPackImageArrow.visibility = View.VISIBLE

                    binding.quantPackValue.text = packageName
                }
                ?: run {
                    binding.quantPackLabel.visibility = View.GONE
                    binding.quantPackColon.visibility = View.GONE

                    binding.quantPackValue.visibility = View.GONE
                    binding.quantPackImageArrow.visibility = View.GONE
                }

            quantity.lot
                ?.value
                .takeIf { !it.isNullOrEmpty() }
                ?.let { lotName ->
                    binding.quantLotLabel.visibility = View.VISIBLE
                    binding.quantLotColon.visibility = View.VISIBLE

                    binding.quantLotValue.visibility = View.VISIBLE
                    binding.quantLotImageArrow.visibility = View.VISIBLE

                    binding.quantLotValue.text = lotName
                    // On version 13 and later the lot label reads serial when the quant's tracking
                    // field equals the serial enum name, and lot otherwise. On older versions the
                    // label text is not changed here.
                    if (ErpService.getInstance().isV13AndHigher()) {
                        if (quantity.get("tracking") == ProductVariant.TrackingState.serial.name) {
                            binding.quantLotLabel.setText(R.string.label_serial)
                        } else {
                            binding.quantLotLabel.setText(R.string.label_lot)
                        }
                    }
                }
                ?: run {
                    binding.quantLotLabel.visibility = View.GONE
                    binding.quantLotColon.visibility = View.GONE

                    binding.quantLotValue.visibility = View.GONE
                    binding.quantLotImageArrow.visibility = View.GONE
                }

            quantity.incomingDate
                ?.let { ValueHelper.applyDateTimeTranslationWithoutTimezone(itemView.context, it, ErpFieldType.DATE_TIME) }
                ?.let { date ->
                    binding.quantIncomingDateLabel.visibility = View.VISIBLE
                    binding.quantIncomingDateColon.visibility = View.VISIBLE

                    binding.quantIncomingDateValue.visibility = View.VISIBLE
                    binding.quantIncomingDateValue.text = date.toString()
                }
                ?: run {
                    binding.quantIncomingDateLabel.visibility = View.GONE
                    binding.quantIncomingDateColon.visibility = View.GONE

                    binding.quantIncomingDateValue.visibility = View.GONE
                }

            binding.ivQuantDetails.visibility = View.VISIBLE

            // A tap on any part of the lot group opens the lot by its key. If the quant has no
            // lot, the return ends the listener and the tap does nothing.
            val lotListener = View.OnClickListener {
                //open lot
                clickListener.onClickAction(OPEN_LOT, quantity.lot?.key ?: return@OnClickListener)
            }
            binding.quantLotLabel.setOnClickListener(lotListener)
            binding.quantLotColon.setOnClickListener(lotListener)
            binding.quantLotValue.setOnClickListener(lotListener)
            binding.quantLotImageArrow.setOnClickListener(lotListener)

            // Tapping the title opens the location; with no location the tap is ignored.
            binding.title.setOnClickListener {
                //open location
                clickListener.onClickAction(OPEN_LOCATION, quantity.location?.key ?: return@setOnClickListener)
            }

            // Same as the lot listener: the four package views share one listener, and a null
            // package leaves the tap ignored.
            val packageListener = View.OnClickListener {
                //open package
                clickListener.onClickAction(OPEN_PACKAGE, quantity.`package`?.key ?: return@OnClickListener)
            }
            binding.quantPackLabel.setOnClickListener(packageListener)
            binding.quantPackColon.setOnClickListener(packageListener)
            binding.quantPackValue.setOnClickListener(packageListener)
            binding.quantPackImageArrow.setOnClickListener(packageListener)

            binding.ivQuantDetails.setOnClickListener {
                clickListener.onItem(quantity)
            }
            // The location is wrapped in an ErpRecord, and the product and the possibly-null lot,
            // package and owner are passed on as they are.
            binding.btnTransfer.setOnClickListener {
                clickListener.onTransferProduct(ErpRecord(quantity.location), quantity.product, quantity.lot, quantity.`package`, quantity.owner)
            }
        }

        companion object {
            /**
             * Same inflation rule as the header holder: the view is not attached here, and the
             * constructor stays private.
             */
            fun create(parent: ViewGroup, clickListener: ClickListener): QuantityItemViewHolder {
                val binding = ListItemInfoExtendedChildBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                return QuantityItemViewHolder(binding, clickListener)
            }
        }
    }
}
