/*
 * Drives a UHF RFID reader through the vendor SDK for one lifecycle owner. onCreate takes the
 * manager from a shared connection and builds an EPC filter over it. onResume registers two
 * broadcast receivers and loads or connects the module, onPause stops reading and unregisters
 * them, and onDestroy releases everything. Tag results arrive as broadcasts and move to a
 * single-thread executor, which either reports a tag list or, while a locate is active, turns the
 * first tag's RSSI into a 0 to 100 distance. Tag writes, kill-password access and kill run with
 * the reader filter narrowed to one EPC by the filter helper's withFilter.
 */
package com.bririzo.merp.ui.rfid.handler.impl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.KeyEvent
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.nlscan.uhf.lib.TagInfo
import com.nlscan.uhf.lib.UHFManager
import com.nlscan.uhf.lib.UHFReader
import com.nlscan.uhf.lib.UHFReader.BANK_TYPE
import com.nlscan.uhf.lib.UHFReader.READER_STATE
import com.bririzo.merp.remote.Try
import com.bririzo.merp.remote.getOrDefault
import com.bririzo.merp.remote.getOrNull
import com.bririzo.merp.ui.rfid.handler.RfidHandler
import com.bririzo.merp.ui.rfid.handler.RfidListener
import com.bririzo.merp.ui.rfid.handler.RfidTagAccess
import com.bririzo.merp.util.Logger
import com.bririzo.merp.util.RfidTagData
import com.bririzo.merp.util.SgtinUtils
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * RFID handler for devices with a Newland UHF reader.
 *
 * The [UHFManager] is acquired from [NewlandUhfManagerConnection] in onCreate and
 * handed back in [release]. Callers must keep the [LifecycleOwner]-driven hooks
 * (onCreate/onResume/onPause/onDestroy) and forward hardware trigger events
 * through [dispatchKeyEvent].
 */
internal class NewlandRfidHandler(
    private val context: Context,
    private val listener: RfidListener,
    private val connection: NewlandUhfManagerConnection
) : RfidHandler {

    /**
     * Set in onCreate and nulled in release; each reader call checks it first, so calls after
     * release return early or report failure.
     */
    private var uhfManager: UHFManager? = null
    private var uhfFilter: NewlandUhfFilter? = null
    /**
     * Single worker thread, so module loading and result handling run one at a time and off the
     * receiver's thread.
     */
    @Volatile
    private var executor: ExecutorService? = null
    /**
     * Starts true, so loadModule queues no load before the first onResume; release sets it again.
     */
    @Volatile
    private var paused = true
    /**
     * While true, result broadcasts are read as a distance for a locate instead of a tag list, and
     * the filter set for that locate is still in place.
     */
    private val locating = AtomicBoolean(false)
    @Volatile
    private var receiversRegistered = false
    /**
     * Makes release run once; onCreate resets it, so the handler can be created again.
     */
    @Volatile
    private var released = false
    /** The connection's generation when the manager was acquired, handed back on release. */
    private var connectionGeneration = 0

    /**
     * Must run before onResume, because loadModule and every tag operation need the manager and
     * filter made here.
     */
    override fun onCreate(owner: LifecycleOwner) {
        released = false
        executor = Executors.newSingleThreadExecutor()
        val manager = connection.acquire(context)
        connectionGeneration = connection.generation
        uhfManager = manager
        uhfFilter = NewlandUhfFilter(manager)
    }

    override fun onResume(owner: LifecycleOwner) {
        // Cleared before loadModule, so the load can be queued.
        paused = false
        registerReceivers()
        loadModule()
    }

    override fun onPause(owner: LifecycleOwner) {
        paused = true
        stopInventory()
        // getAndSet ends locate mode and reports whether a locate filter was set; the filter is
        // cleared only in that case.
        if (locating.getAndSet(false)) {
            uhfFilter?.clear()
        }
        unregisterReceivers()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        release()
    }

    /**
     * Only the down and up actions of key 243 are consumed and passed on as pressed or released;
     * other actions of that key and all other keys return false, so normal dispatch continues.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == NEWLAND_TRIGGER_KEY_CODE) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                listener.handleTriggerPress(true)
                return true
            } else if (event.action == KeyEvent.ACTION_UP) {
                listener.handleTriggerPress(false)
                return true
            }
        }
        return false
    }

    /**
     * Receivers are unregistered before any field is cleared. shutdown lets tasks already queued
     * run but accepts no new ones. The generation recorded in onCreate goes back to the
     * connection.
     */
    override fun release() {
        if (released) return
        released = true
        paused = true
        unregisterReceivers()
        executor?.shutdown()
        executor = null
        uhfFilter = null
        uhfManager = null
        connection.release(connectionGeneration)
    }

    /**
     * Starts reading without waiting, and results come later through the result broadcast. Nothing
     * happens without a manager or with the reader off, and the SDK's return state is ignored.
     */
    override fun performInventory() {
        val manager = uhfManager ?: return
        if (!manager.isPowerOn) return
        manager.startTagInventory()
    }

    override fun stopInventory() {
        val manager = uhfManager ?: return
        manager.stopTagInventory()
    }

    /**
     * Narrows the filter to oldTag, then writes newTag's bytes into the EPC bank at offset 2 with
     * an empty access password. A missing filter, a reader that is off, a failed conversion or a
     * thrown error all end as false.
     */
    override fun writeTagBlocking(oldTag: String, newTag: String) = uhfFilter?.withFilter(oldTag) {
        Try { writeTagData(BANK_TYPE.EPC, 2, UHFReader.Str2Hex(newTag)!!, "") }
            .getOrNull() == READER_STATE.OK_ERR
    } ?: false

    /**
     * A new locate sets the filter to locateEpc first, while a repeat call during a locate keeps
     * the filter and only starts inventory again. If inventory fails, a filter set by this call is
     * cleared, but an active locate keeps its own.
     */
    override fun startLocateTagBlocking(locateEpc: String): Boolean {
        val manager = uhfManager ?: return false
        if (!manager.isPowerOn) return false
        val filter = uhfFilter ?: return false
        if (!locating.get() && !filter.setFilter(locateEpc)) return false
        if (manager.startTagInventory() == READER_STATE.OK_ERR) {
            locating.set(true)
            return true
        }
        if (!locating.get()) filter.clear()
        return false
    }

    /**
     * Only stops inventory: locating and its filter stay until onPause or reader state 5 clears
     * them.
     */
    override fun stopLocateTagBlocking(): Boolean {
        val manager = uhfManager ?: return false
        return manager.stopTagInventory() == READER_STATE.OK_ERR
    }

    /**
     * An accessPassword of 0 is passed as an empty string and any other value as uppercase hex,
     * e.g. 4660 becomes "00001234". Returns null when there is no filter, the reader is off or the
     * filter cannot be set.
     */
    override fun <T> withTagAccess(
        epc: String,
        accessPassword: Long,
        action: (RfidTagAccess) -> T
    ): T? = uhfFilter?.withFilter(epc) {
        val password = if (accessPassword == 0L) "" else accessPassword.toHex32()
        action(NewlandTagAccess(password))
    }

    /**
     * Holds the handler's monitor while checking state and queueing. If the reader already reports
     * connected (or powered, without isConnected), completion is reported at once; otherwise the
     * connect or load is queued unless paused.
     */
    private fun loadModule(): Unit = synchronized(this) {
        val manager = uhfManager ?: return
        val powerOn = if (connection.methodIsConnectedAvailable) manager.isConnected else manager.isPowerOn
        if (powerOn) {
            loadModuleCompleted()
            return
        }
        if (paused) return
        executor?.execute {
            Try {
                // asyncConnect is not awaited, so in this branch the listener hears of the
                // connection only through state 1 in uhfStateReceiver or through a later
                // loadModule. The other branch loads on the worker and checks the result right
                // away.
                if (connection.methodIsConnectedAvailable) {
                    manager.asyncConnect(loadDevicePath(), 1, null, null)
                } else {
                    manager.loadUHFModule()
                    loadModuleCompleted()
                }
            }
        }
    }

    /**
     * Ready means connected when isConnected exists, otherwise that module info is present; only
     * then is the listener told.
     */
    private fun loadModuleCompleted() {
        val manager = uhfManager ?: return
        val ready = if (connection.methodIsConnectedAvailable) {
            manager.isConnected
        } else {
            manager.uhfModuleInfo != null
        }
        if (ready) onConnected()
    }

    private fun onConnected() {
        listener.connected()
        // Set again on every connect report, after the listener has been told.
        uhfManager?.setParam("INV_FIELD_RSSI", "PARAM_INV_FIELD_RSSI", "1")
    }

    private fun onDisconnected() {
        listener.disconnected()
    }

    /**
     * Returns null instead of a state when there is no manager or the reader is off, and kill
     * treats that null as failure.
     */
    private fun destroyTag(killPassword: String): READER_STATE? {
        val manager = uhfManager ?: return null
        return if (!manager.isPowerOn) null else manager.destroyTag(killPassword)
    }

    /**
     * Same null rule; bank, offset and length go to the SDK unchanged with the hex access
     * password.
     */
    private fun getTagData(
        bank: BANK_TYPE,
        offset: Int,
        length: Int,
        accessPasswordHex: String
    ): ByteArray? {
        val manager = uhfManager ?: return null
        return if (!manager.isPowerOn) null else manager.GetTagData(bank.value(), offset, length, accessPasswordHex)
    }

    private fun writeTagData(
        bank: BANK_TYPE,
        offset: Int,
        data: ByteArray,
        accessPasswordHex: String
    ): READER_STATE? {
        val manager = uhfManager ?: return null
        if (!manager.isPowerOn) return null
        // Returns at the first OK_ERR among three tries; otherwise the state from a fourth write
        // is returned as it is, so up to four writes run.
        for (i in 0 until NEWLAND_WRITE_TAG_MAX_RETRIES) {
            val result = manager.writeTagData(bank.value(), offset, data, accessPasswordHex)
            if (result == READER_STATE.OK_ERR) {
                return result
            }
        }
        return manager.writeTagData(bank.value(), offset, data, accessPasswordHex)
    }

    private fun registerReceivers() {
        // The flag keeps repeated resumes from registering the receivers twice.
        if (receiversRegistered) return
        receiversRegistered = true
        ContextCompat.registerReceiver(
            context,
            uhfStateReceiver,
            IntentFilter("com.nlscan.intent.action.ACTOIN_UHF_STATE_CHANGE_EX"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            context,
            uhfResultSendReceiver,
            IntentFilter("nlscan.intent.action.uhf.ACTION_RESULT_EX"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private fun unregisterReceivers() {
        if (!receiversRegistered) return
        receiversRegistered = false
        // Each unregister is wrapped on its own, so a failure on the first does not skip the
        // second.
        Try { context.unregisterReceiver(uhfStateReceiver) }
        Try { context.unregisterReceiver(uhfResultSendReceiver) }
    }

    /**
     * Module serial path, or an empty string when there is no manager or module info, or when the
     * lookup throws.
     */
    private fun loadDevicePath() = Try {
        uhfManager?.uhfModuleInfo?.serial_path ?: ""
    }.getOrDefault("")

    private val uhfStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                "com.nlscan.intent.action.ACTOIN_UHF_STATE_CHANGE_EX" -> {
                    // State 5 ends a locate and clears its filter, 2, 6 and 17 report
                    // disconnected, and 1 reports connected. A missing extra reads as -1 and, like
                    // any other value, is ignored.
                    when (intent.getIntExtra("uhf_state", -1)) {
                        5 -> {
                            if (locating.getAndSet(false)) {
                                uhfFilter?.clear()
                            }
                        }
                        2, 6, 17 -> onDisconnected()
                        1 -> onConnected()
                        else -> {
                            /* Do nothing */
                        }
                    }
                }
            }
        }
    }

    private val uhfResultSendReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                "nlscan.intent.action.uhf.ACTION_RESULT_EX" -> {
                    // From SDK 33 the typed getter is used; before that, elements that are not
                    // TagInfo are dropped.
                    val tagsInfo = if (Build.VERSION.SDK_INT >= 33) {
                        intent.getParcelableArrayExtra("tag_info", TagInfo::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableArrayExtra("tag_info")?.filterIsInstance<TagInfo>()?.toTypedArray()
                    }
                    // Once release has nulled the executor, results are dropped.
                    executor?.execute {
                        if (locating.get()) {
                            val rssi = tagsInfo?.getOrNull(0)?.RSSI
                            if (rssi != null) {
                                // Only the first tag counts, clamped to [-81, -25] and scaled to
                                // 0..100. For example, -53 gives (-53 + 81) * 100 / 56 = 50,
                                // anything at or below -81 gives 0 and anything at or above -25
                                // gives 100.
                                val dist = (rssi.coerceIn(NEWLAND_RSSI_MIN, NEWLAND_RSSI_MAX) - NEWLAND_RSSI_MIN) * 100 /
                                        (NEWLAND_RSSI_MAX - NEWLAND_RSSI_MIN)
                                listener.handleTagRelativeDistance(dist.coerceIn(0, 100).toShort())
                            }
                        } else {
                            // Tags with no EPC, an empty EPC or a failed hex conversion are
                            // skipped; a missing or fully skipped batch sends nothing.
                            val tags = tagsInfo?.mapNotNull { it.toRfidTagData() }
                            if (tags?.isNotEmpty() == true) {
                                listener.handleRfidTagData(tags)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun TagInfo.toRfidTagData(): RfidTagData? {
        val tag = EpcId?.takeIf { it.isNotEmpty() } ?: return null
        val tagString = Try { UHFReader.bytes_Hexstr(tag) }.getOrNull() ?: return null
        // Holds the EPC as hex, the SGTIN derived from that hex and the RSSI narrowed to Short.
        return RfidTagData(tagString, SgtinUtils.rfidTagToSgtin(tagString), RSSI.toShort())
    }

    /**
     * Zero-padded to at least eight uppercase hex digits, e.g. 305419896 becomes "12345678";
     * larger values give more digits.
     */
    private fun Long.toHex32(): String = String.format(Locale.ROOT, "%08X", this)

    /**
     * Bound to one access password. It is used only inside withTagAccess, while the filter selects
     * one EPC, and it goes through the outer handler's null-checked reads and retrying write.
     */
    private inner class NewlandTagAccess(
        private val accessPasswordHex: String
    ) : RfidTagAccess {
        // Reads length 2 at offset 0 of the reserved bank, turns the bytes into a string through
        // the SDK and parses that as base 16; a failed read or non-hex text gives null.
        override fun readKillPassword(): Long? =
            getTagData(BANK_TYPE.RESERVED, 0, 2, accessPasswordHex)
                ?.let { UHFReader.Hex2Str(it) }
                ?.toLongOrNull(HEX_RADIX)

        // Writes the kill password's hex digits as bytes at offset 0 of the reserved bank; true
        // only on OK_ERR.
        override fun writeKillPassword(killPassword: Long): Boolean =
            writeTagData(BANK_TYPE.RESERVED, 0, UHFReader.Str2Hex(killPassword.toHex32())!!, accessPasswordHex) == READER_STATE.OK_ERR

        // Both OK_ERR and IO_ERR count as killed; any other state, a null from destroyTag or a
        // thrown error is logged and gives false.
        override fun kill(killPassword: Long): Boolean {
            val result = Try { destroyTag(killPassword.toHex32()) }.getOrNull()
            return if (result == READER_STATE.OK_ERR || result == READER_STATE.IO_ERR) {
                true
            } else {
                Logger.e(TAG, "failed to kill tag: $result")
                false
            }
        }
    }
}

private const val TAG = "NewlandRfidHandler"

// hardware trigger key
private const val NEWLAND_TRIGGER_KEY_CODE = 243

/**
 * Locate distance range; readings outside it clamp to 0 or 100.
 */
private const val NEWLAND_RSSI_MAX = -25
private const val NEWLAND_RSSI_MIN = -81

private const val NEWLAND_WRITE_TAG_MAX_RETRIES = 3

private const val HEX_RADIX = 16
