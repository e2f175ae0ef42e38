/*
 * Immutable value holding two lists, names and ErpIdPair locations, with data-class equality.
 */
package com.bririzo.merp.ui.warehouse.domain

import com.bririzo.merp.remote.dto.response.model.ErpIdPair

data class SearchAvailableFromQuantsResult(
    val names: List<String>,
    val resultLocations: List<ErpIdPair>
)
