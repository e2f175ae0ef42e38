package com.bririzo.merp.ui.warehouse.model

import java.io.Serializable

/**
 * The quick info settings the rows read: short location names, whether quants are shown grouped,
 * and which actions the user's menus allow.
 */
data class QuickInfoSettingsData(
    val showShortLocationName: Boolean,
    val isGroupingQuants: Boolean,
    val isInternalTransferMenuEnabled: Boolean,
    val isAllowUpdateQtyOnHand: Boolean,
    val isInstantInventoryMenuEnabled: Boolean,
) : Serializable

/**
 * The rows of the quick info lists: for a location (or package), a lot and a product, a header
 * followed by stock quantities. Each family is sealed, so the adapters' `when` are exhaustive.
 */
sealed class QuickInfoListItem {

    sealed class InfoLocationItem : QuickInfoListItem() {

        sealed class Header : InfoLocationItem() {
            class LocationHeader(
                val location: StockLocation,
                val quickInfoSettingsData: QuickInfoSettingsData,
            ) : Header()

            class PackageHeader(val pack: StockQuantPackage) : Header()
        }

        class QuantityItem(
            val quantity: StockQuantity,
            val quickInfoSettingsData: QuickInfoSettingsData,
        ) : InfoLocationItem()
    }

    sealed class InfoLotItem : QuickInfoListItem() {
        class LotHeader(val lot: StockProductionLot) : InfoLotItem()

        class QuantityItem(
            val quantity: StockQuantity,
            val quickInfoSettingsData: QuickInfoSettingsData,
        ) : InfoLotItem()
    }

    sealed class InfoProductItem : QuickInfoListItem() {
        class ProductHeader(
            val productVariant: ProductVariant,
            val quickInfoSettingsData: QuickInfoSettingsData,
        ) : InfoProductItem()

        class QuantityItem(
            val quantity: StockQuantity,
            val quickInfoSettingsData: QuickInfoSettingsData,
        ) : InfoProductItem()
    }
}
