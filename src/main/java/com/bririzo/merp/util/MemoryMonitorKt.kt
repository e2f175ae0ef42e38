@file:JvmName("MemoryMonitorKt")

package com.bririzo.merp.util

/**
 * Delay between interval logs: 60000 ms, one minute.
 */
internal const val INTERVAL_MILLIS = 60_000L
