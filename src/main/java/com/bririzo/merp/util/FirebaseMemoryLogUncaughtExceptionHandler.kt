/*
 * Maps a thread's uncaught throwable to a memory-log trigger, OOM for OutOfMemoryError and
 * UNCAUGHT_EXCEPTION otherwise, and records memory stats through FirebaseMemoryLogger.
 */
package com.bririzo.merp.util

import android.content.Context

class FirebaseMemoryLogUncaughtExceptionHandler(
    private val context: Context
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(t: Thread, e: Throwable) {
        val trigger =
            if (e is OutOfMemoryError) FirebaseMemoryLogger.LogTrigger.OOM
            else FirebaseMemoryLogger.LogTrigger.UNCAUGHT_EXCEPTION

        FirebaseMemoryLogger.logMemoryStats(context, trigger)
    }

}
