/*
 * Decides whether a scanned barcode's search result is one the caller expects. filter routes each
 * result kind to its own overridable hook. By default every resolved record kind passes, while
 * barcodes with no record fail through filterUnknown. GS1 results are split into their elements,
 * and each element is checked again through filter, so subclass overrides apply to GS1 contents
 * too.
 */
package com.bririzo.merp.ui.warehouse.camera

import com.bririzo.merp.remote.dto.response.model.ErpId
import com.bririzo.merp.ui.warehouse.model.Customer
import com.bririzo.merp.ui.warehouse.model.ProductPackaging
import com.bririzo.merp.ui.warehouse.model.ProductVariant
import com.bririzo.merp.ui.warehouse.model.ScanRecordResult
import com.bririzo.merp.ui.warehouse.model.ScanSearchResult
import com.bririzo.merp.ui.warehouse.model.StockLocation
import com.bririzo.merp.ui.warehouse.model.StockProductionLot
import com.bririzo.merp.ui.warehouse.model.StockQuantPackage

open class ExpectedScanSearchRecordFilter {

    /**
     * The when has no else, so any new result subtype must get a branch here before this compiles.
     */
    fun filter(barcode: String, result: ScanSearchResult) : Boolean = when(result) {
        is ScanRecordResult.Location ->  filterLocations(barcode, result.value)
        is ScanRecordResult.Lot -> filterLot(barcode, result.value)
        is ScanRecordResult.Owner -> filterOwner(barcode, result.value)
        is ScanRecordResult.Package -> filterPackage(barcode, result.value)
        is ScanRecordResult.Product -> filterProducts(barcode, result.value)
        is ScanRecordResult.Packaging -> filterPackaging(barcode, result.value)
        is ScanSearchResult.GS1, -> filterGS1(barcode, result)
    }

    protected open fun filterOwner(barcode: String, owner: Customer) : Boolean = true
    protected open  fun filterLot(barcode: String, lot: StockProductionLot) : Boolean = true
    protected open  fun filterLocations(barcode: String, locations: Map<ErpId, StockLocation>) : Boolean = true
    protected open  fun filterProducts(barcode: String, productVariants: Map<ErpId, ProductVariant>) : Boolean = true
    /**
     * Public and false by default, so unresolved barcodes are rejected unless a subclass opts in.
     */
    open  fun filterUnknown(barcode: String) : Boolean = false
    protected open  fun filterPackage(barcode: String, stockQuantPackage: StockQuantPackage) : Boolean = true
    protected open  fun filterPackaging(barcode: String, productPackaging: ProductPackaging) : Boolean = true

    // Every GS1 element has to pass; elements without a resolved record go to filterUnknown.
    protected open  fun filterGS1(barcode: String, gs1: ScanSearchResult.GS1) : Boolean {
        var res = true
        gs1.parseResult.elementsByEnum.values.forEach {
            val key = it
            if(key is String) {
                val record = gs1.results[key]
                res = if(record != null) {
                    // The element's own text, not the whole scan, becomes the barcode passed on.
                    filter(key, record)
                } else {
                    filterUnknown(key)
                }
            } else {
                // A non-text element value fails the whole scan at once.
                return false
            }

            if(!res) {
                return false
            }
        }
        // Reached only when every element passed, or when there were no elements, which yields
        // true.
        return res
    }
}
