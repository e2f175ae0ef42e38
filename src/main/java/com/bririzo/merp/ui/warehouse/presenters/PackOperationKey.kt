/*
 * Composite key of a product code and an optional lot code.
 */
package com.bririzo.merp.ui.warehouse.presenters

/**
 * Equality compares both fields, including null lot codes; visible only in this file.
 */
private data class PackOperationKey(val productCode: String, val lotCode: String?)
