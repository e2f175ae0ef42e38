/*
 * Holds the product, reserved quantity, locations, lot and owner that describe one pack operation.
 */
package com.bririzo.merp.ui.warehouse.domain

import com.bririzo.merp.remote.dto.response.model.ErpId

internal data class PackOperationMeta(
    val productId: ErpId,
    val quantity: Float,
    val sourceLocationId: ErpId,
    val destinationLocationId: ErpId?,
    val lotId: ErpId?,
    val ownerId: ErpId?
)
