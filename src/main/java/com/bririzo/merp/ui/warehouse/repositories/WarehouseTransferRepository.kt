package com.bririzo.merp.ui.warehouse.repositories

import com.bririzo.merp.remote.ErpService
import com.bririzo.merp.remote.JsonResponseHandler
import com.bririzo.merp.remote.Try
import com.bririzo.merp.remote.dto.response.ErpBaseResponse
import com.bririzo.merp.remote.dto.response.ErpBooleanResponse
import com.bririzo.merp.remote.dto.response.model.ErpId
import com.bririzo.merp.remote.dto.response.model.ErpRecord
import com.bririzo.merp.ui.warehouse.model.StockProductionLot
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Writes the records of the transfer screen to the server, as suspending calls.
 */
class WarehouseTransferRepository {

    /**
     * Writes [values] to the lot (stock.production.lot, stock.lot on 16 and later).
     *
     * @return the server's answer to the write, or the error when the server refused it or could
     * not be reached (a server error is also shown to the user)
     */
    suspend fun updateLot(lotId: ErpId, values: ErpRecord): Try<Boolean> =
        suspendCancellableCoroutine { continuation ->
            ErpService.getInstance().dataService.updateModel(values, lotId, StockProductionLot.getModel(),
                object : JsonResponseHandler<ErpBooleanResponse>() {
                    override fun onSuccess(response: ErpBooleanResponse?) {
                        if (continuation.isActive) {
                            continuation.resume(Try.Success(response?.isResult ?: false))
                        }
                    }

                    override fun onFail(response: ErpBaseResponse?) {
                        super.onFail(response)
                        val message = response?.error?.errorMessage ?: "The server refused to update the lot"
                        if (continuation.isActive) {
                            continuation.resume(Try.Error(IllegalStateException(message)))
                        }
                    }

                    override fun onFailure(error: Throwable?, content: String?) {
                        super.onFailure(error, content)
                        if (continuation.isActive) {
                            continuation.resume(Try.Error(error ?: IllegalStateException(content ?: "Request failed")))
                        }
                    }
                })
        }
}
