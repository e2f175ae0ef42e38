/*
 * Writes a new expiration date onto a lot record through the warehouse transfer repository and
 * reports progress as a flow of UI states: Loading first, then Success with the repository's
 * boolean or Error.
 */
package com.bririzo.merp.ui.warehouse.domain

import com.bririzo.merp.remote.Try
import com.bririzo.merp.remote.dto.response.model.ErpId
import com.bririzo.merp.remote.dto.response.model.ErpRecord
import com.bririzo.merp.ui.warehouse.repositories.WarehouseTransferRepository
import com.bririzo.merp.util.UiState
import com.bririzo.merp.util.ValueHelper
import com.bririzo.merp.util.withTraceUiState
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class UpdateDateForLotUseCase(
    private val warehouseTransferRepository: WarehouseTransferRepository
) {

    fun invoke(
        lotId: ErpId,
        bestExpirationDate: Date
    ): Flow<UiState<Boolean>> {
        return flow {
            emit(UiState.Loading())

            val values = ErpRecord().apply {
                // The date is converted to a string, and life_date is the only field put in the
                // update values.
                put("life_date", ValueHelper.getConvertedDateTimeToString(bestExpirationDate))
            }

            val result = warehouseTransferRepository.updateLot(lotId, values)
            // A repository Error becomes a UiState.Error that carries none of the failure's
            // details.
            val uiState = when(result) {
                is Try.Success -> UiState.Success(result.value)
                is Try.Error -> UiState.Error()
            }

            emit(uiState)
        }.withTraceUiState("UpdateDateForLotUseCase.invoke")
    }
}
