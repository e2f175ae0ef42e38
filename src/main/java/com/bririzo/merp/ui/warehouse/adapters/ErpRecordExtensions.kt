package com.bririzo.merp.ui.warehouse.adapters

import com.bririzo.merp.remote.dto.response.model.ErpRecord

/**
 * A record's value read as the type the caller names, e.g. `quant.get<String>("tracking")`;
 * null when the value is missing or of another type.
 */
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
inline fun <reified T> ErpRecord.get(key: String): T? = get(key) as? T
