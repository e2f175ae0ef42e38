/*
 * Groups stock moves, product variants, lots, units of measure, raw pack operation records and
 * optional list items.
 */
package com.bririzo.merp.ui.warehouse.model

import com.bririzo.merp.remote.dto.response.model.ErpRecord

data class StockPickingDetailsResponse @JvmOverloads constructor(
    val packOperations: List<ErpRecord> = emptyList(),
    val stockMoves: List<StockMove> = emptyList(),
    val productVariants: List<ProductVariant> = emptyList(),
    val lots: List<StockProductionLot> = emptyList(),
    val uoms: List<UnitOfMeasure> = emptyList(),
    val stockPickingListItems: StockPickingListItems? = null
)
