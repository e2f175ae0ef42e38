/*
 * Samples device and process memory from ActivityManager, Debug.MemoryInfo and the /proc/self
 * files, converts every figure to megabytes and sends the figures as Firebase Performance trace
 * metrics. logMemoryStats takes the system snapshots once and passes them to the per-trace
 * methods. Each of those methods starts a named trace, attaches its metrics plus shared trigger,
 * low_memory and trim_level attributes, and stops it. Unreadable or missing values are reported as
 * 0 rather than thrown.
 */
package com.bririzo.merp.util

import android.annotation.TargetApi
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug
import android.system.Os
import android.system.OsConstants
import com.google.firebase.perf.FirebasePerformance
import com.bririzo.merp.remote.Try
import com.bririzo.merp.remote.getOrNull
import java.io.File
import kotlin.math.roundToLong

object FirebaseMemoryLogger {

    /**
     * Names the cause of a sample; the constant's name is sent as the trigger attribute on every
     * trace.
     */
    enum class LogTrigger {
        INTERVAL,
        OOM,
        UNCAUGHT_EXCEPTION,
        APPLICATION_TRIM_MEMORY,
        ACTIVITY_TRIM_MEMORY,
    }

    /**
     * Each call sends three traces, all built from the snapshots taken here: memory_stats_pss on
     * API 23 and above (memory_stats_pss_fallback below it), then memory_stats_rss, then
     * memory_stats_general.
     */
    fun logMemoryStats(context: Context, trigger: LogTrigger) {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val activityMemoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(activityMemoryInfo)

        val processInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(processInfo)

        val debugMemoryInfo = Debug.MemoryInfo()
        Debug.getMemoryInfo(debugMemoryInfo)

        // getMemoryStat, used by the PSS path, needs API 23, so older devices report the dalvik,
        // native and other PSS fields instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            logMemoryStatsPss(activityMemoryInfo, processInfo, debugMemoryInfo, trigger)
        } else {
            logMemoryStatsPssFallback(activityMemoryInfo, processInfo, debugMemoryInfo, trigger)
        }

        logMemoryStatsRss(activityMemoryInfo, processInfo, trigger)
        logMemoryStatsGeneral(activityMemoryInfo, processInfo, trigger)
    }

    /**
     * Reports system-wide memory, free, total and the low-memory threshold, in megabytes.
     */
    private fun logMemoryStatsGeneral(
        activityMemoryInfo: ActivityManager.MemoryInfo,
        processInfo: ActivityManager.RunningAppProcessInfo,
        trigger: LogTrigger
    ) {
        val available = bytesToMb(activityMemoryInfo.availMem)
        val total = bytesToMb(activityMemoryInfo.totalMem)
        val threshold = bytesToMb(activityMemoryInfo.threshold)

        // The trace is stopped right after its values are set, so it carries metrics and
        // attributes rather than a meaningful duration.
        FirebasePerformance.getInstance().newTrace("memory_stats_general")
            .apply {
                start()
                putMetric("available", available)
                putMetric("total", total)
                putMetric("threshold", threshold)
                putAttribute("trigger", trigger.name)
                putAttribute("low_memory", activityMemoryInfo.lowMemory.toString())
                putAttribute("trim_level", processInfo.lastTrimLevel.toString())
                stop()
            }
    }


    /**
     * Breaks this process's memory into summary categories; getMemoryStat gives each in kilobytes,
     * and a missing or non-numeric stat is reported as 0.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun logMemoryStatsPss(
        activityMemoryInfo: ActivityManager.MemoryInfo,
        processInfo: ActivityManager.RunningAppProcessInfo,
        debugMemoryInfo: Debug.MemoryInfo,
        trigger: LogTrigger
    ) {
        val javaHeap = getMemoryStatMb(debugMemoryInfo, "summary.java-heap")
        val nativeHeap = getMemoryStatMb(debugMemoryInfo, "summary.native-heap")
        val code = getMemoryStatMb(debugMemoryInfo, "summary.code")
        val stack = getMemoryStatMb(debugMemoryInfo, "summary.stack")
        val graphics = getMemoryStatMb(debugMemoryInfo, "summary.graphics")
        val other = getMemoryStatMb(debugMemoryInfo, "summary.private-other")
        val system = getMemoryStatMb(debugMemoryInfo, "summary.system")

        FirebasePerformance.getInstance().newTrace("memory_stats_pss")
            .apply {
                start()
                putMetric("java_heap", javaHeap)
                putMetric("native_heap", nativeHeap)
                putMetric("code", code)
                putMetric("stack", stack)
                putMetric("graphics", graphics)
                putMetric("other", other)
                putMetric("system", system)
                putAttribute("trigger", trigger.name)
                putAttribute("low_memory", activityMemoryInfo.lowMemory.toString())
                putAttribute("trim_level", processInfo.lastTrimLevel.toString())
                stop()
            }
    }

    private fun logMemoryStatsPssFallback(
        activityMemoryInfo: ActivityManager.MemoryInfo,
        processInfo: ActivityManager.RunningAppProcessInfo,
        debugMemoryInfo: Debug.MemoryInfo,
        trigger: LogTrigger
    ) {
        val dalvik = kbToMb(debugMemoryInfo.dalvikPss)
        val native = kbToMb(debugMemoryInfo.nativePss)
        val other = kbToMb(debugMemoryInfo.otherPss)

        FirebasePerformance.getInstance().newTrace("memory_stats_pss_fallback")
            .apply {
                start()
                putMetric("dalvik", dalvik)
                putMetric("native", native)
                putMetric("other", other)
                putAttribute("trigger", trigger.name)
                putAttribute("low_memory", activityMemoryInfo.lowMemory.toString())
                putAttribute("trim_level", processInfo.lastTrimLevel.toString())
                stop()
            }
    }

    /**
     * Reports resident and shared memory from statm together with swap and page-table sizes from
     * status, each already converted to megabytes.
     */
    private fun logMemoryStatsRss(
        activityMemoryInfo: ActivityManager.MemoryInfo,
        processInfo: ActivityManager.RunningAppProcessInfo,
        trigger: LogTrigger
    ) {
        val (rss, shared) = getRssAndShared()
        val (swap, pageTable) = getSwapAndPageTable()

        FirebasePerformance.getInstance().newTrace("memory_stats_rss")
            .apply {
                start()
                putMetric("rss", rss)
                putMetric("shared", shared)
                putMetric("swap", swap)
                putMetric("page_table", pageTable)
                putAttribute("trigger", trigger.name)
                putAttribute("low_memory", activityMemoryInfo.lowMemory.toString())
                putAttribute("trim_level", processInfo.lastTrimLevel.toString())
                stop()
            }
    }

    /**
     * Returns resident and shared size in megabytes by multiplying statm page counts by the system
     * page size.
     */
    private fun getRssAndShared(): Pair<Long, Long> {
        val sysconf = Os.sysconf(OsConstants._SC_PAGESIZE)
        // Read failures are caught and wrapped in Try.Error instead of propagating; a null result,
        // as from an empty file, leads both values to 0.
        val memParts = try {
            Try.Success(
                File("/proc/self/statm").readLines()
                    .firstOrNull()
                    ?.split(" ")
            )
        } catch (e: Throwable) {
            Try.Error(e)
        }.getOrNull()

        // statm values are page counts; index 1 is resident, index 2 is shared
        val rss = memParts
            ?.getOrNull(1)
            ?.toLongOrNull()
            ?.let { bytesToMb(it * sysconf) }
            ?: 0L
        // With a 4096-byte page, a shared count of 3000 gives 12,288,000 bytes, about 11.7, so 12
        // MB.
        val shared = memParts
            ?.getOrNull(2)
            ?.toLongOrNull()
            ?.let { bytesToMb(it * sysconf) }
            ?: 0L

        return rss to shared
    }

    /**
     * Returns VmSwap and VmPTE in megabytes, or 0 to 0 when the read yields no lines.
     */
    private fun getSwapAndPageTable(): Pair<Long, Long> {
        val lines = try {
            Try.Success(File("/proc/self/status").readLines())
        } catch (e: Throwable) {
            Try.Error(e)
        }.getOrNull()
            ?: return 0L to 0L

        // Takes the first line starting with prefix, drops the prefix and suffix-length characters
        // from the end, then trims and parses; "VmSwap:     2048 kB" gives 2048, and a missing
        // line or non-number gives 0.
        fun parseLines(prefix: String, suffix: String): Long {
            return lines.find { it.startsWith(prefix) }
                ?.let { it.substring(prefix.length, it.length - suffix.length) }
                ?.trim()
                ?.toLongOrNull()
                ?: 0L
        }

        // 2048 kB becomes 2 MB; anything below 512 kB rounds to 0.
        val swap = kbToMb(parseLines("VmSwap:", "kB"))
        val pageTable = kbToMb(parseLines("VmPTE:", "kB"))

        return swap to pageTable
    }

    private fun getMemoryStatMb(info: Debug.MemoryInfo, statName: String): Long {
        // getMemoryStat returns null for a stat name it does not know, which is reported as 0.
        val stat = info.getMemoryStat(statName) ?: return 0L

        return stat.toLongOrNull()
            ?.let { kbToMb(it) }
            ?: 0L
    }

    /**
     * Divides by 1024 twice and rounds to nearest with halves going up: 1,572,864 bytes is 1.5 MB
     * and gives 2.
     */
    private fun bytesToMb(bytes: Long): Long {
        return (bytes.toDouble() / 1024 / 1024).roundToLong()
    }

    private fun kbToMb(kb: Long): Long {
        return (kb.toDouble() / 1024).roundToLong()
    }

    /**
     * Overload for the Int kilobyte PSS fields of Debug.MemoryInfo, rounding the same way as the
     * Long version.
     */
    private fun kbToMb(kb: Int): Long {
        return (kb.toDouble() / 1024).roundToLong()
    }

}
