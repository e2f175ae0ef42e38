package com.bririzo.merp.ui.warehouse

import com.bririzo.merp.remote.dto.response.model.ErpId
import com.bririzo.merp.remote.dto.response.model.ErpRecord

/**
 * Represents the result of processing a wave operation in the warehouse system.
 *
 * A wave is a batch of pick operations that are processed together. This class
 * encapsulates the outcome of such operations, including record references,
 * split information, and state changes.
 *
 * @property product The product record involved in the wave operation, if applicable
 * @property picking The picking operation record, if applicable
 * @property packOperationId The ID of the pack operation, if applicable
 * @property wasSplitted Indicates whether the operation resulted in a split of quantities
 *                       or record quantities were changes
 * @property pickingWasChanged Indicates whether the picking was updated during the operation
 */
data class WaveProcessingResult(
    val product: ErpRecord?,
    val picking: ErpRecord?,
    val packOperationId: ErpId?,
    val wasSplitted: Boolean,
    val pickingWasChanged: Boolean
)
