/*
 * Turns pack operations into per-field filter conditions. extractMeta copies each operation's ids
 * and reserved quantity into PackOperationMeta, and extractDomain gathers the distinct values of
 * each field and emits one `in` condition per field.
 */
package com.bririzo.merp.ui.warehouse.domain

import com.bririzo.merp.model.domain.OEDomain
import com.bririzo.merp.remote.dto.response.model.ErpId
import com.bririzo.merp.ui.warehouse.model.PackOperation

/**
 * quantity is read from the reserved-quantity field, the same field name that extractDomain
 * filters on.
 */
internal fun PackOperation.extractMeta(): PackOperationMeta {
    return PackOperationMeta(
        productId = product.key,
        quantity = this.getFloatValue(PackOperation.getReservedQtyField()),
        sourceLocationId = location.key,
        destinationLocationId = this.destination?.key,
        lotId = this.lot?.key,
        ownerId = this.owner?.key
    )
}

/**
 * Each field is collected separately, so the conditions match any mix of the collected values, not
 * only the given tuples. An empty input yields six conditions with empty lists.
 */
internal fun Iterable<PackOperationMeta>.extractDomain(): List<Array<Any>> {
    // We grab only unique values
    val productIds = mutableSetOf<ErpId>()
    val quantities = mutableSetOf<Float>()
    val sourceLocationIds = mutableSetOf<ErpId>()
    val destinationLocationIds = mutableSetOf<Any>()
    val lotIds = mutableSetOf<Any>()
    val ownerIds = mutableSetOf<Any>()

    // Extract all data
    forEach { meta ->
        productIds.add(meta.productId)
        quantities.add(meta.quantity)
        sourceLocationIds.add(meta.sourceLocationId)
        // A null id is added as false, so operations without that id are still represented.
        destinationLocationIds.add(meta.destinationLocationId ?: false)
        lotIds.add(meta.lotId ?: false)
        ownerIds.add(meta.ownerId ?: false)
    }

    return listOf(
        OEDomain.`in`(
            "product_id",
            productIds.toList()
        ),
        OEDomain.`in`(
            PackOperation.getReservedQtyField(),
            quantities.toList()
        ),
        OEDomain.`in`(
            "location_id",
            sourceLocationIds.toList()
        ),
        OEDomain.`in`(
            "location_dest_id",
            destinationLocationIds.toList()
        ),
        OEDomain.`in`(
            "lot_id",
            lotIds.toList()
        ),
        OEDomain.`in`(
            "owner_id",
            ownerIds.toList()
        )
    )
}
