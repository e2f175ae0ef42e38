package com.bririzo.merp.ui.warehouse.model

/**
 * A list item with the check mark the user set on it.
 */
data class CheckedData<T>(val data: T, val checked: Boolean)
