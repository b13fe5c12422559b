/*
 * Records per-frame timing while a scroll gesture is active and writes a plain-text report when it
 * ends. onScrollStart resets the counters, hooks the main Looper's message logging to time each
 * dispatched message, and registers a FrameMetrics listener on the hosting Activity's window. Each
 * onScrollFrame call then fills one slot of the fixed parallel arrays at sampleCount, and
 * recordFrameCost adds render costs to the latest slot. onScrollEnd detaches both hooks, and with
 * at least two samples and a directory from inject(), buildReport aggregates averages, maxima and
 * integer-millisecond histograms into perf/perf_<millis>.log. The Printer and the listener both
 * run on the main looper, and the sample fields are plain, unsynchronized vars.
 */
package com.garvibex.app.ui

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.util.Printer
import android.view.Display
import android.view.FrameMetrics
import android.view.Window
import android.view.accessibility.AccessibilityManager
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 首页滑动性能采样：onScrollStart 开始录制、onScrollEnd 结束，
 * 把逐帧指标、滑动期间主线程长任务和系统上下文写成 perf/ 目录下的一份日志。
 *
 * 逐帧指标：
 *  - 实际间隔    = 两次 onScrollFrame 之间的时间，也用于分桶
 *  - doFrame延迟 = nowNanos - frameTimeNanos
 *  - CPU         = FrameMetrics SYNC + DRAW
 *  - layout      = FrameMetrics LAYOUT_MEASURE
 *  - GPU         = FrameMetrics GPU（API 31+）
 *  - 主CPU       = 主线程 threadCpuTimeNanos 增量
 *  - vsync间隔   = 相邻 frameTimeNanos 之差
 */
object PerfLogger {
    /**
     * Caps the samples kept per window; at 120 Hz, 8192 frames cover about 68 s. Once the arrays
     * are full, onScrollFrame ignores further frames without any signal.
     */
    private const val MAX_SAMPLES = 8192

    /** 主线程长任务阈值（ms） */
    private const val LONG_MSG_MS = 4f

    // 由 inject() 写入的日志根目录；null 时不落盘
    @Volatile
    private var injectedDir: File? = null

    // 全局开关
    @Volatile
    var enabled: Boolean = false

    @Volatile
    var samplingNow: Boolean = false

    /**
     * Gates onScrollFrame and recordFrameCost. onScrollStart sets it and onScrollEnd clears it, so
     * a second onScrollStart during a window does nothing.
     */
    private var recording = false
    /**
     * Serves as both the next free slot and the sample count; recordFrameCost writes to slot
     * sampleCount - 1.
     */
    private var sampleCount = 0

    /**
     * Parallel arrays share one index per sample. The arrays pre-filled with -1f use a negative
     * value to mean "not measured", and buildReport leaves such values out of its averages.
     */
    private val tFrame = FloatArray(MAX_SAMPLES)
    private val hz = FloatArray(MAX_SAMPLES)
    private val scrollY = FloatArray(MAX_SAMPLES)
    private val velocity = FloatArray(MAX_SAMPLES)
    private val isJank = BooleanArray(MAX_SAMPLES)
    /**
     * recordFrameCost writes cpu, gpu and layout only while cpuMs of the slot is still negative,
     * so the first FrameMetrics callback after a sample claims that slot.
     */
    private val cpuMs = FloatArray(MAX_SAMPLES) { -1f }
    private val gpuMs = FloatArray(MAX_SAMPLES) { -1f }
    private val layoutMs = FloatArray(MAX_SAMPLES) { -1f }
    private val doFrameMs = FloatArray(MAX_SAMPLES) { -1f }
    private val vsyncGapMs = FloatArray(MAX_SAMPLES) { -1f }
    private val mainCpuMs = FloatArray(MAX_SAMPLES) { -1f }

    /**
     * Formatted long-message lines. The Printer stops adding after 80 entries.
     */
    private val longMessages = ArrayList<String>()

    /**
     * Previous timestamps and offset; 0 means "none yet", so the first sample of a window gets an
     * interval of 0 and gaps of -1.
     */
    private var lastFrameNanos = 0L
    private var lastVsyncNanos = 0L
    private var lastMainCpuNanos = 0L
    private var lastScrollY = 0f

    /** 本次滑动窗口的起始时间。 */
    @Volatile
    var windowStartNanos: Long = 0L
    /**
     * The Display is captured once at start, but its refreshRate is read on every frame, so
     * refresh-rate switches during a scroll show up in the Hz histogram.
     */
    private var refreshSource: Display? = null
    /**
     * A snapshot of RecomposeMeter.total; onScrollEnd subtracts it to get the recompositions that
     * happened inside the window.
     */
    private var recomposeAtStart = 0L

    // 当前正在派发的主线程消息标签
    private var msgLabel: String? = null

    // 供 accessibilityLine() 读取系统服务
    @Volatile
    private var appContext: Context? = null

    /**
     * A value of 0 means no dispatched message is currently open.
     */
    private var msgStartNanos = 0L
    private var messageLogger: Printer? = null

    // ---- 注入 ----
    /** 记下 applicationContext 与其 filesDir，日志写到 filesDir/perf/。 */
    fun inject(context: Context) {
        // Only the application context is stored, so this singleton holds no reference to an
        // Activity.
        injectedDir = context.applicationContext.filesDir
        appContext = context.applicationContext
    }

    /**
     * Builds the three-line device header that opens every report.
     */
    fun deviceInfo(): String =
        "设备: " + Build.MANUFACTURER + " " + Build.MODEL + "\n系统: Android " +
            Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n版本: 1.1.33 (10133)\n"

    // ---- 窗口：滑动开始 / 结束 ----
    /** 滑动开始：开启采样窗口、装消息式长任务观察器、装逐帧 FrameMetrics 观察器。 */
    fun onScrollStart(context: Context) {
        // With the switch off, or a window already open, the call is ignored, so nested starts
        // cannot reset samples in the middle of a scroll.
        if (!enabled || recording) return
        recording = true
        sampleCount = 0
        lastFrameNanos = 0L
        lastVsyncNanos = 0L
        lastMainCpuNanos = 0L
        lastScrollY = 0f
        recomposeAtStart = RecomposeMeter.total
        longMessages.clear()
        cpuMs.fill(-1f)
        gpuMs.fill(-1f)
        layoutMs.fill(-1f)
        // The message printer is installed even when no window is found below. In that case frames
        // are still sampled, but the CPU, layout and GPU columns stay at -1.
        installMessageLogger()
        val window = context.findActivityOrNull()?.window
        // The display can be missing before the view is attached; a null display then gives a rate
        // of 0, and the jank budget falls back to 16.7 ms.
        refreshSource = runCatching { window?.decorView?.display }.getOrNull()
        if (window == null) return
        // The listener ignores the window and drop-count arguments and forwards only the metrics.
        val listener = Window.OnFrameMetricsAvailableListener { _, m, _ -> recordFrameCost(m) }
        val ok = runCatching {
            // Delivering on the main looper makes recordFrameCost run on the same thread as
            // onScrollFrame, which lets them share sampleCount and the arrays without locks.
            window.addOnFrameMetricsAvailableListener(listener, Handler(Looper.getMainLooper()))
        }.isSuccess
        // Registration is remembered only when the add succeeded, so onScrollEnd never tries to
        // remove a listener that was not added.
        if (ok) {
            frameMetricsListener = listener
            frameMetricsWindow = window
            frameMetricsRegistered = true
        }
    }

    /** 记录采样窗口的起始时间。 */
    fun onScrollStartFrameWindow() {
        windowStartNanos = System.nanoTime()
    }

    /** 逐帧调用。frameTimeNanos>0 时顺带记 doFrame 延迟与 vsync 间隔。 */
    fun onScrollFrame(scrollOffset: Float, frameTimeNanos: Long = 0L) {
        // The call returns silently outside a window or when the arrays are full.
        if (!recording || sampleCount >= MAX_SAMPLES) return
        // The post-increment reserves slot i, and sampleCount now includes it.
        val i = sampleCount++
        val now = System.nanoTime()
        // frameTimeNanos is the vsync time passed in by the caller. For example, if the callback
        // runs 5,000,000 ns after it, the doFrame delay is 5.0 ms.
        doFrameMs[i] = if (frameTimeNanos > 0L) (now - frameTimeNanos) / 1e6f else -1f
        if (frameTimeNanos > 0L) {
            // The first frame that carries a timestamp gets -1. After that, consecutive 120 Hz
            // vsyncs give about 8.33.
            vsyncGapMs[i] = if (lastVsyncNanos == 0L) -1f else (frameTimeNanos - lastVsyncNanos) / 1e6f
            lastVsyncNanos = frameTimeNanos
        } else {
            vsyncGapMs[i] = -1f
        }
        // This is CPU time of the calling thread. A failure or a non-positive value leaves the
        // slot at -1 and keeps the previous baseline.
        val cpuNanos = kotlin.runCatching { Debug.threadCpuTimeNanos() }.getOrDefault(-1L)
        if (cpuNanos > 0L) {
            mainCpuMs[i] = if (lastMainCpuNanos != 0L) (cpuNanos - lastMainCpuNanos) / 1e6f else -1f
            lastMainCpuNanos = cpuNanos
        }
        // The first sample gets an interval of 0. It is therefore never jank and is skipped by the
        // interval histogram, but it still counts toward the average's divisor n.
        val f = if (lastFrameNanos == 0L) {
            0f
        } else {
            (now - lastFrameNanos) / 1e6f
        }
        tFrame[i] = f
        lastFrameNanos = now
        val rate = kotlin.runCatching { refreshSource?.refreshRate ?: 0f }.getOrElse { 0f }
        hz[i] = rate
        val delta = scrollOffset - lastScrollY
        // Velocity is in px/ms and signed. For example, 24 px over 8 ms gives 3.0. maxVelocity in
        // the report tracks only the largest positive value.
        velocity[i] = if (f > 0f) delta / f else 0f
        scrollY[i] = scrollOffset
        lastScrollY = scrollOffset
        // The jank threshold is 1.5 frame budgets: at 120 Hz the budget is 8.33 ms and the
        // threshold 12.5 ms; with no rate it is 16.7 × 1.5 = 25.05 ms.
        val frameBudget = if (rate > 0f) 1000f / rate else 16.7f
        isJank[i] = f > frameBudget * 1.5f
    }

    private fun installMessageLogger() {
        // Guards against installing the printer twice; it is cleared again in
        // uninstallMessageLogger.
        if (messageLogger != null) return
        val logger = Printer { line ->
            if (line.startsWith(">>>>>")) {
                msgStartNanos = System.nanoTime()
                msgLabel = kotlin.runCatching { line.substringAfter("Dispatching to ", "").take(110) }.getOrNull() ?: "?"
            } else if (line.startsWith("<<<<<")) {
                val label = msgLabel
                // Only an end line paired with a recorded start is measured; an end whose start
                // came before installation is dropped.
                if (label != null && msgStartNanos != 0L) {
                    val costMs = (System.nanoTime() - msgStartNanos) / 1e6f
                    // Messages of 4 ms or more are kept, up to 80; any beyond that are discarded
                    // without notice.
                    if (costMs >= LONG_MSG_MS) {
                        if (longMessages.size < 80) {
                            longMessages.add(String.format(Locale.US, "%6.1f ms  %s", costMs, label))
                        }
                    }
                    msgStartNanos = 0L
                    msgLabel = null
                }
            }
        }
        // The Looper holds a single printer, so this replaces any other message logger on the main
        // looper. messageLogger is set even if the call fails.
        kotlin.runCatching { Looper.getMainLooper().setMessageLogging(logger) }
        messageLogger = logger
    }

    private fun uninstallMessageLogger() {
        if (messageLogger == null) return
        messageLogger = null
        // Clearing the open-message state keeps a half-finished message from being paired with an
        // end line in the next window.
        msgStartNanos = 0L
        msgLabel = null
        kotlin.runCatching { Looper.getMainLooper().setMessageLogging(null) }
    }

    /**
     * The exact listener and window are kept so that onScrollEnd removes what onScrollStart added.
     */
    private var frameMetricsListener: Window.OnFrameMetricsAvailableListener? = null
    private var frameMetricsWindow: Window? = null
    private var frameMetricsRegistered = false

    /** FrameMetrics 逐帧回调，把本帧耗时拆成 SYNC+DRAW / GPU / layout 三档，记到最近一个样本上。 */
    private fun recordFrameCost(metrics: FrameMetrics) {
        // 只在录制窗口期间累积：summary/日志只用窗口内数据。
        if (!recording) return
        // Durations are in nanoseconds, and a negative value means unavailable. For example, SYNC
        // 1.2 ms plus DRAW 2.3 ms records a CPU cost of 3.5.
        val sync = metrics.getMetric(FrameMetrics.SYNC_DURATION)
        val draw = metrics.getMetric(FrameMetrics.DRAW_DURATION)
        val cpu = if (sync >= 0 && draw >= 0) {
            (sync + draw) / 1e6f
        } else {
            -1f
        }
        // GPU_DURATION is only queried from API 31; below that the GPU column stays at -1.
        val gpu = if (Build.VERSION.SDK_INT >= 31) {
            metrics.getMetric(FrameMetrics.GPU_DURATION)
        } else {
            -1L
        }
        val gpuF = if (gpu >= 0) gpu / 1e6f else -1f
        val layout = metrics.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION)
        val layoutF = if (layout >= 0) layout / 1e6f else -1f
        // The metrics attach to whichever sample was recorded last when the callback arrives. If
        // there is no sample yet, they are dropped.
        val idx = sampleCount - 1
        if (idx >= 0 && idx < MAX_SAMPLES && cpuMs[idx] < 0f) {
            cpuMs[idx] = cpu
            gpuMs[idx] = gpuF
            layoutMs[idx] = layoutF
        }
    }

    /** 滑动结束：移除采样监听；样本不少于 2 帧时落盘一份日志。 */
    fun onScrollEnd(): File? {
        // Outside a window the call returns null, so a repeated end has no effect.
        if (!recording) return null
        recording = false
        // Removing the printer first means the message in which the report is built is not itself
        // timed as a long task.
        uninstallMessageLogger()
        if (frameMetricsRegistered) {
            // The !! relies on frameMetricsRegistered being true only when a listener was stored.
            kotlin.runCatching { frameMetricsWindow?.removeOnFrameMetricsAvailableListener(frameMetricsListener!!) }
        }
        frameMetricsRegistered = false
        frameMetricsListener = null
        frameMetricsWindow = null
        refreshSource = null
        // With fewer than two samples there is no frame interval to report, so no file is written.
        if (sampleCount < 2) return null

        val recomposes = RecomposeMeter.total - recomposeAtStart
        return buildReport(recomposes)
    }

    private fun buildReport(recomposes: Long): File? {
        // Without inject() there is no directory, and the result is null.
        val root = injectedDir ?: return null
        // The mkdirs result is not checked; a failure shows up as a write error, which the final
        // runCatching turns into null.
        val dir = File(root, "perf").also { if (!it.exists()) it.mkdirs() }
        val n = sampleCount
        var frameTotal = 0.0
        var jankCount = 0
        var maxFrameMs = 0.0
        var maxVelocity = 0.0
        var maxDoFrameMs = 0.0
        var cpuSum = 0.0
        var gpuSum = 0.0
        var layoutSum = 0.0
        var vsyncSum = 0.0
        var mainCpuSum = 0.0
        var cpuCount = 0
        var gpuCount = 0
        var layoutCount = 0
        var vsyncCount = 0
        var mainCpuCount = 0
        val buckets = HashMap<Int, Int>()
        val bucketsHz = HashMap<Int, Int>()
        val bucketsVsync = HashMap<Int, Int>()
        for (i in 0 until n) {
            val t = tFrame[i]
            frameTotal += t
            if (isJank[i]) jankCount++
            if (t > maxFrameMs) maxFrameMs = t.toDouble()
            if (velocity[i] > maxVelocity) maxVelocity = velocity[i].toDouble()
            if (doFrameMs[i] > maxDoFrameMs) maxDoFrameMs = doFrameMs[i].toDouble()
            if (cpuMs[i] >= 0) {
                cpuSum += cpuMs[i]
                cpuCount++
            }
            if (gpuMs[i] >= 0) {
                gpuSum += gpuMs[i]
                gpuCount++
            }
            if (layoutMs[i] >= 0) {
                layoutSum += layoutMs[i]
                layoutCount++
            }
            val gap = vsyncGapMs[i]
            // The check skips the -1 "no timestamp" marker and zero gaps.
            if (gap > 0f) {
                vsyncSum += gap
                vsyncCount++
                val bv = gap.toInt()
                if (bv > 0) bucketsVsync[bv] = (bucketsVsync[bv] ?: 0) + 1
            }
            if (mainCpuMs[i] >= 0) {
                mainCpuSum += mainCpuMs[i]
                mainCpuCount++
            }
            val bt = tFrame[i].toInt()
            if (bt > 0) buckets[bt] = (buckets[bt] ?: 0) + 1
            // Rates truncate too, so 120.0 goes to 120 and 59.94 to 59; a rate of 0 (no display)
            // is not counted.
            val bh = hz[i].toInt()
            if (bh > 0) bucketsHz[bh] = (bucketsHz[bh] ?: 0) + 1
        }
        // n is at least 2 here because of the check in onScrollEnd, so the division is well
        // defined.
        val avg = frameTotal / n
        // This is a fraction from 0 to 1; the report multiplies it by 100.
        val jankPct = jankCount.toFloat() / n
        val avgCpu = if (cpuCount > 0) cpuSum / cpuCount else -1.0
        val avgGpu = if (gpuCount > 0) gpuSum / gpuCount else -1.0
        val avgLayout = if (layoutCount > 0) layoutSum / layoutCount else -1.0
        val avgVsync = if (vsyncCount > 0) vsyncSum / vsyncCount else -1.0
        val avgMainCpu = if (mainCpuCount > 0) mainCpuSum / mainCpuCount else -1.0

        val sb = StringBuilder()
        sb.append("==== 图个吉利首页滑动性能日志 ====\n")
        sb.append(deviceInfo())
        sb.append("采集时间: ")
            .append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
            .append("\n")
        sb.append("样本帧数: ").append(n).append("\n")
        sb.append("平均帧间隔: ").append(fmt1(avg)).append(" ms\n")
        sb.append("最大帧间隔: ").append(fmt1(maxFrameMs)).append(" ms\n")
        sb.append("掉帧帧数: ").append(jankCount).append("/").append(n)
            .append(" (").append(fmt1(jankPct * 100.0)).append("%)\n")
        sb.append("最大滚动速度: ").append(fmt1(maxVelocity)).append(" px/ms\n")
        sb.append("最大doFrame延迟: ").append(fmt1(maxDoFrameMs)).append(" ms\n")
        sb.append("本次滑动重组次数: ").append(recomposes).append("\n")
        // 渲染管线分量：没有 FrameMetrics 回调时不写该行
        if (avgCpu >= 0) sb.append("平均主线程耗时(SYNC+DRAW): ").append(fmt2(avgCpu)).append(" ms\n")
        if (avgLayout >= 0) sb.append("平均layout/measure耗时: ").append(fmt2(avgLayout)).append(" ms\n")
        if (avgGpu >= 0) sb.append("平均GPU耗时: ").append(fmt2(avgGpu)).append(" ms\n")
        // Unlike the lines above it, this line is always written and shows -1.00 when no CPU delta
        // was measured.
        sb.append("主线程真实CPU(每帧): ").append(fmt2(avgMainCpu)).append(" ms\n")
        sb.append(accessibilityLine())
        // The verdict is based on the mean vsync gap: about 8.33 ms (120 Hz) is under 9.5; about
        // 16.67 ms (60 Hz) falls between 13 and 18.5; 18.5 ms or more means below about 54 Hz.
        if (avgVsync > 0.0) {
            sb.append("系统VSYNC间隔平均: ").append(fmt2(avgVsync)).append(" ms  ")
                .append(
                    when {
                        avgVsync < 9.5 -> "→ 屏幕确实在 120Hz 出 VSYNC，帧是 App 侧没做出来"
                        avgVsync < 13.0 -> "→ VSYNC 时快时慢（刷新率抖动/进 LTPO 过渡档）"
                        avgVsync < 18.5 -> "→ 系统按 ~60Hz 在给这个窗口发 VSYNC，App 优化无效"
                        else -> "→ 系统给这个窗口的帧率被压到 ~50Hz 以下，纯系统调度问题"
                    },
                )
                .append("\n")
        }
        if (buckets.isNotEmpty()) {
            sb.append("帧间隔分布 (ms→帧数): ")
                .append(
                    buckets.entries.sortedBy { it.key }
                        .joinToString(", ") { "${it.key}→${it.value}" },
                )
                .append("\n")
        }
        if (bucketsHz.isNotEmpty()) {
            sb.append("实时刷新率分布 (Hz→帧数): ")
                .append(
                    bucketsHz.entries.sortedBy { it.key }
                        .joinToString(", ") { "${it.key}→${it.value}" },
                )
                .append("\n")
        }
        if (bucketsVsync.isNotEmpty()) {
            sb.append("VSYNC间隔分布 (ms→次数): ")
                .append(
                    bucketsVsync.entries.sortedBy { it.key }
                        .joinToString(", ") { "${it.key}→${it.value}" },
                )
                .append("\n")
        }
        sb.append("\n---- 滑动期间主线程长任务 (>").append(LONG_MSG_MS.toInt()).append("ms，最多 80 条) ----\n")
        if (longMessages.isEmpty()) {
            sb.append("(无：主线程没有被单条消息长时间占住)\n")
        } else {
            for (line in longMessages) sb.append(line).append("\n")
        }
        // Each row lists one sample; missing measurements print as -1.0.
        sb.append("\n---- 逐帧明细 (序号 实际间隔 刷新率Hz 偏移 速度 doFrame延迟 掉帧 CPU layout GPU 主CPU vsync间隔) ----\n")
        for (i in 0 until n) {
            sb.append(String.format(Locale.US, "%4d ", i))
            sb.append(String.format(Locale.US, "%7.1f ", tFrame[i]))
            sb.append(String.format(Locale.US, "%7.0f ", hz[i]))
            sb.append(String.format(Locale.US, "%8.1f ", scrollY[i]))
            sb.append(String.format(Locale.US, "%7.2f ", velocity[i]))
            sb.append(String.format(Locale.US, "%7.1f ", doFrameMs[i]))
            sb.append(if (isJank[i]) "JANK " else "ok   ")
            sb.append(String.format(Locale.US, "%6.1f ", cpuMs[i]))
            sb.append(String.format(Locale.US, "%6.1f ", layoutMs[i]))
            sb.append(String.format(Locale.US, "%6.1f ", gpuMs[i]))
            sb.append(String.format(Locale.US, "%6.1f ", mainCpuMs[i]))
            sb.append(String.format(Locale.US, "%6.1f", vsyncGapMs[i]))
            sb.append("\n")
        }
        sb.append("---- 日志结束 ----\n")

        // The file name uses the wall-clock milliseconds, so two reports in the same millisecond
        // would share a name.
        val stamp = System.currentTimeMillis()
        val log = File(dir, "perf_$stamp.log")
        // Any I/O failure while writing returns null instead of throwing.
        return kotlin.runCatching {
            log.writeText(sb.toString())
            log
        }.getOrNull()
    }

    /**
     * Returns the .log files in perf/, newest first by modification time. It returns an empty list
     * when there is no directory or listFiles fails.
     */
    fun listLogs(): List<File> {
        val root = injectedDir ?: return emptyList()
        val dir = File(root, "perf")
        if (!dir.exists()) return emptyList()
        return dir.listFiles { f -> f.name.endsWith(".log") }?.sortedByDescending { it.lastModified() } ?: emptyList()
    }

    /** 用系统分享面板把一份性能日志导出给用户。 */
    fun share(context: Context, file: File): Boolean {
        // This needs a FileProvider with the authority packageName + ".fileprovider" whose paths
        // cover the file. Any exception, from the URI lookup or from startActivity, makes the
        // result false.
        return runCatching {
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "导出性能日志"))
        }.isSuccess
    }

    /**
     * Locale.US keeps '.' as the decimal separator whatever the device locale.
     */
    private fun fmt1(v: Double): String = String.format(Locale.US, "%.1f", v)
    private fun fmt2(v: Double): String = String.format(Locale.US, "%.2f", v)

    // 无障碍开关、已启用的无障碍服务列表，以及 AccessibilityQuiet 的状态。
    private fun accessibilityLine(): String {
        // Each failure path still returns one complete line, so the report always has an
        // accessibility entry.
        val ctx = appContext ?: return "无障碍服务: 读不到 Context\n"
        val am = runCatching {
            ctx.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        }.getOrNull() ?: return "无障碍服务: 读不到 AccessibilityManager\n"
        val enabled = kotlin.runCatching { am.isEnabled }.getOrDefault(false)
        val services = kotlin.runCatching {
            // FEEDBACK_ALL_MASK lists services of every feedback type. Each service is reduced to
            // package/ClassName and duplicates are removed.
            am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                .mapNotNull { it.resolveInfo?.serviceInfo }
                .map { "${it.packageName}/${it.name.substringAfterLast('.')}" }
                .distinct()
        }.getOrDefault(emptyList())
        val sb = StringBuilder()
        sb.append("无障碍开关: ").append(if (enabled) "已开启" else "已关闭").append("\n")
        sb.append("已启用无障碍服务: ").append(services.size).append(" 个")
        if (services.isNotEmpty()) sb.append(" → ").append(services.joinToString(", "))
        sb.append("\n")
        // The AccessibilityQuiet state is appended as its own line.
        sb.append(AccessibilityQuiet.describe()).append("\n")
        return sb.toString()
    }

    /**
     * Follows the baseContext chain through wrappers such as theme wrappers until it reaches an
     * Activity. It returns null once it hits a context that is not a ContextWrapper.
     */
    private fun Context.findActivityOrNull(): Activity? {
        var c: Context? = this
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }
}
