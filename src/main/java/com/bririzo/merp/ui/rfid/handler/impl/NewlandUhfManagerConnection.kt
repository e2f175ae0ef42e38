/*
 * Shares one UHFManager among callers by reference count, so the reader stays connected while
 * anyone holds it and is disconnected after an idle delay once the last holder releases. acquire()
 * opens the manager lazily and counts the holder, and release() counts down and, at zero, posts a
 * delayed disconnect on the main looper. forceDisconnect(), also called when the process lifecycle
 * stops, drops every holder at once and bumps generation. Disconnects run on a background thread,
 * and a latch makes acquire() wait until one ends.
 */
package com.bririzo.merp.ui.rfid.handler.impl

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.nlscan.uhf.lib.UHFManager
import com.bririzo.merp.remote.Try
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

class NewlandUhfManagerConnection(
    private val idleTimeoutMillis: Long = 30_000L,
) : DefaultLifecycleObserver {

    /**
     * Guards every mutable field below; disconnect threads and main-looper callbacks take it too.
     */
    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var uhfManager: UHFManager? = null
    private var pendingDisconnect: Runnable? = null
    private var lifecycleRegistered = false
    private var disconnectLatch: CountDownLatch? = null

    // Older SDK versions have no isConnected(); then powerOff() is used instead of disconnect()
    val methodIsConnectedAvailable: Boolean by lazy {
        when (Try { UHFManager::class.java.getMethod("isConnected") }) {
            is Try.Success -> true
            is Try.Error -> false
        }
    }

    private var refCount = 0

    /**
     * Counts the forced disconnects. A holder hands back the value it acquired under, so a release
     * from before a forced disconnect does not take a later holder's count.
     */
    var generation = 0
        private set

    fun acquire(context: Context): UHFManager {
        while (true) {
            // The latch is read under the lock but awaited outside it, so the disconnect thread
            // can take the lock to clear the latch.
            val latch = synchronized(lock) {
                cancelPendingDisconnect()
                disconnectLatch
            }
            // Wait for a running disconnect to finish before reconnecting
            latch?.await()

            // Another disconnect may have started while this thread waited, so a non-null latch
            // here sends the loop round again.
            synchronized(lock) {
                if (disconnectLatch == null) {
                    registerLifecycleIfNeeded()
                    if (uhfManager == null) {
                        uhfManager = UHFManager.getInstance(context)
                        disconnectLatch = null
                    }
                    refCount += 1
                    return checkNotNull(uhfManager)
                }
            }
        }
    }

    /**
     * Callers pass the generation they read at acquire time; a value older than the current
     * generation counts as stale.
     */
    fun release(acquiredGeneration: Int) {
        synchronized(lock) {
            // Extra releases, including those of holders from before a forceDisconnect, are
            // ignored, so the count never goes negative.
            if (acquiredGeneration != generation || refCount <= 0) return

            refCount -= 1
            if (refCount == 0) {
                scheduleDisconnect()
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        forceDisconnect()
    }

    /**
     * Old holders' later releases are then ignored, since their generation no longer matches.
     */
    fun forceDisconnect() {
        synchronized(lock) {
            cancelPendingDisconnect()
            refCount = 0
            generation += 1
            uhfManager?.let { disconnectInternal() }
        }
    }

    private fun scheduleDisconnect() {
        cancelPendingDisconnect()
        // The refCount check guards the case where a holder acquired before this callback ran.
        pendingDisconnect = Runnable {
            synchronized(lock) {
                pendingDisconnect = null
                if (refCount == 0) {
                    uhfManager?.let { disconnectInternal() }
                }
            }
        }.also {
            mainHandler.postDelayed(it, idleTimeoutMillis)
        }
    }

    private fun cancelPendingDisconnect() {
        pendingDisconnect?.let {
            mainHandler.removeCallbacks(it)
            pendingDisconnect = null
        }
    }

    /**
     * Does nothing while a disconnect is already running or no manager is open.
     */
    private fun disconnectInternal() {
        if (disconnectLatch == null && uhfManager != null) {
            val latch = CountDownLatch(1)
            disconnectLatch = latch
            val manager = uhfManager!!
            // Clearing the field at once makes the next acquire() create a fresh instance after
            // waiting on the latch.
            uhfManager = null

            // Offload blocking SDK call to a background thread
            thread {
                // A failing SDK call is swallowed, so the latch is still counted down and waiters
                // never hang.
                Try {
                    if (methodIsConnectedAvailable) {
                        manager.disconnect()
                    } else {
                        manager.powerOff()
                    }
                }
                synchronized(lock) {
                    // Clears the latch only if no newer disconnect has replaced it.
                    if (disconnectLatch === latch) {
                        disconnectLatch = null
                    }
                }
                latch.countDown()
            }
        }
    }

    private fun registerLifecycleIfNeeded() {
        synchronized(lock) {
            if (lifecycleRegistered) return
            lifecycleRegistered = true
        }
        // addObserver is posted to the main thread, outside the lock.
        mainHandler.post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        }
    }
}
