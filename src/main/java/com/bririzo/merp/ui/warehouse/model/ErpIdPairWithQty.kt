/*
 * Attaches a Float quantity to an ErpIdPair, defaulting to 1.0.
 */
package com.bririzo.merp.ui.warehouse.model

import com.bririzo.merp.remote.dto.response.model.ErpIdPair

data class ErpIdPairWithQty(val erpIdPair: ErpIdPair, val qty: Float=1.0f)
