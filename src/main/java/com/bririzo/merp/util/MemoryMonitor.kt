/*
 * Runs a background HandlerThread that logs memory stats with the INTERVAL trigger at once and
 * then every 60 seconds. start returns early while a thread exists. stop removes the pending
 * callback, quits the thread after queued work and clears all three fields, so start can run
 * again.
 */
package com.bririzo.merp.util

import android.content.Context
import android.os.Handler
import android.os.HandlerThread

internal const val INTERVAL_MILLIS = 60_000L

class MemoryMonitor {

    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null
    private var memoryLogger: Runnable? = null

    fun start(context: Context) {
        if (handlerThread != null) {
            return
        }

        handlerThread = HandlerThread("MemoryMonitorThread").apply {
            start()
        }

        memoryLogger = object : Runnable {
            override fun run() {
                FirebaseMemoryLogger.logMemoryStats(context, FirebaseMemoryLogger.LogTrigger.INTERVAL)
                // Each run reposts itself; once stop has nulled the handler, the next run posts
                // nothing.
                handler?.postDelayed(this, INTERVAL_MILLIS)
            }
        }

        handler = Handler(handlerThread!!.looper).apply {
            post(memoryLogger!!)
        }
    }

    fun stop() {
        memoryLogger?.let {
            handler?.removeCallbacks(it)
        }
        handlerThread?.quitSafely()

        handler = null
        memoryLogger = null
        handlerThread = null
    }

}
