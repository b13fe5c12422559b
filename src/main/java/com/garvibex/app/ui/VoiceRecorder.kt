/*
 * Captures 16 kHz mono 16-bit PCM from the microphone into an in-memory buffer and reports a 0–1
 * level after each chunk. start opens a recorder and spawns a worker thread that runs loop. loop
 * appends to the buffer and posts the level and limit callbacks to the main looper. stop ends the
 * loop, releases the recorder and returns the bytes. The volatile running flag is the only signal
 * between the caller's thread and the worker, and only the next successful start clears the
 * buffer.
 */
package com.garvibex.app.ui

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * 只录音、不理解。按住期间取 16k PCM 麦克风数据：存进内存缓冲，输出音量与约 0~1 的电平值，并统计时长、到达上限就回调 [onLimitReached]。
 * 不内置 ASR 模型，本机只管采集。
 *
 * 线程：采集跑在后台线程，但 [onLevel]/[onLimitReached] 一律在主线程回调。
 */
class VoiceRecorder(
    private val onLevel: (Float) -> Unit,
    private val onLimitReached: () -> Unit,
) {
    val sampleRate = 16_000
    private val buffer = ByteArrayOutputStream()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Both the caller (in start and stop) and the worker (when the limit is hit) write this flag,
     * so it is volatile to keep the worker's loop check current.
     */
    @Volatile private var running = false
    private var record: AudioRecord? = null
    private var worker: Thread? = null

    /** 开始采集。成功返回 true；已在采集或麦克风打不开时返回 false。 */
    fun start(): Boolean {
        if (running) return false
        val minBuf = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // A non-positive minimum size means this rate and format can't be used, so no recorder is
        // attempted.
        if (minBuf <= 0) return false
        // A recorder left over from a capture that hit the limit is let go before a new one opens.
        record?.let { old ->
            try { worker?.join(500) } catch (_: Throwable) {}
            try { old.stop() } catch (_: Throwable) {}
            try { old.release() } catch (_: Throwable) {}
            record = null
            worker = null
        }
        val ar = openRecorder(minBuf) ?: return false
        buffer.reset()
        record = ar
        running = true
        worker = thread(name = "leap-voice", start = true) {
            // Each read asks for at least 4096 bytes, which is 2048 samples or 128 ms of audio at
            // 16 kHz.
            loop(ar, minBuf.coerceAtLeast(4096))
        }
        return true
    }

    /** 停止采集，返回录到的 16k 单声道 16bit PCM 字节。会等采集线程收尾（最多 500ms）。 */
    fun stop(): ByteArray {
        running = false
        val oldWorker = worker
        worker = null
        // The worker gets up to 500 ms to leave its read before the recorder is stopped and
        // released underneath it.
        try { oldWorker?.join(500) } catch (_: Throwable) {}
        val r = record
        record = null
        try { r?.stop() } catch (_: Throwable) {}
        try { r?.release() } catch (_: Throwable) {}
        // The meter is reset to zero, but the buffer is not cleared here, so a second stop returns
        // the same bytes again.
        mainHandler.post { onLevel(0f) }
        return buffer.toByteArray()
    }

    private fun openRecorder(minBuf: Int): AudioRecord? {
        // The buffer is twice the minimum and never under 8192 bytes. The voice-recognition source
        // is tried before plain MIC, and a source that fails to initialize or start is released
        // before the next is tried.
        val size = (minBuf * 2).coerceAtLeast(8192)
        for (source in intArrayOf(MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC)) {
            val ar = try {
                AudioRecord(source, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            } catch (_: Throwable) { null }
            if (ar == null) continue
            if (ar.state != AudioRecord.STATE_INITIALIZED || !runCatching { ar.startRecording() }.isSuccess) {
                runCatching { ar.release() }
                continue
            }
            return ar
        }
        return null
    }

    private fun loop(ar: AudioRecord, chunkSize: Int) {
        val buf = ByteArray(chunkSize)
        // 上限按累计字节数计算
        val limit = sampleRate * 110
        var totalBytes = 0
        while (running) {
            val n = try { ar.read(buf, 0, chunkSize) } catch (_: Throwable) { -1 }
            // A negative count is a read error and ends the capture, while zero bytes just reads
            // again.
            if (n < 0) break
            if (n == 0) continue
            buffer.write(buf, 0, n)
            totalBytes += n
            val level = levelOf(buf, n)
            mainHandler.post { onLevel(level) }
            if (totalBytes >= limit) {
                running = false
                mainHandler.post { onLimitReached() }
                break
            }
        }
    }

    private fun levelOf(buf: ByteArray, n: Int): Float {
        var sum = 0.0
        var i = 0
        while (i + 1 < n) {
            // Samples are little-endian: toInt keeps the high byte's sign, and the mask turns the
            // low byte into 0..255.
            val s = ((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xFF)).toDouble()
            sum += s * s
            i += 2
        }
        val samples = n / 2
        if (samples <= 0) return 0f
        val rms = sqrt(sum / samples) / 32768.0
        // Below 0.0001 (−80 dB) the formula would clamp to 0 anyway, and this skips log10 of zero.
        if (rms < 0.0001) return 0f
        val db = 20.0 * log10(rms)
        // The mapping is linear from −52 dB (0) to −10 dB (1). For example, rms 0.01 is −40 dB,
        // which gives 12/42 ≈ 0.29.
        return ((db + 52.0) / 42.0).coerceIn(0.0, 1.0).toFloat()
    }
}
