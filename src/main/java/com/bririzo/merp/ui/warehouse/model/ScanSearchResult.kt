package com.bririzo.merp.ui.warehouse.model

import com.bririzo.merp.remote.dto.response.model.ErpId
import com.bririzo.merp.ui.scan.ElementStrings

/**
 * What a scanned barcode was found to be: one kind of record ([ScanRecordResult]) or a GS1 code
 * whose elements were each looked up.
 */
sealed class ScanSearchResult {

    /**
     * A GS1 code: the parsed elements and, per element value, the record it was found to be.
     */
    class GS1(
        val parseResult: ElementStrings.ParseResult,
        val results: Map<String, ScanSearchResult>,
    ) : ScanSearchResult()
}

/**
 * A barcode found as records of one kind.
 */
sealed class ScanRecordResult : ScanSearchResult() {
    class Location(val value: Map<ErpId, StockLocation>) : ScanRecordResult()
    class Lot(val value: StockProductionLot) : ScanRecordResult()
    class Owner(val value: Customer) : ScanRecordResult()
    class Package(val value: StockQuantPackage) : ScanRecordResult()
    class Product(val value: Map<ErpId, ProductVariant>) : ScanRecordResult()
    class Packaging(val value: ProductPackaging) : ScanRecordResult()
}
