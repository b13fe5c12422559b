/*
 * Drives the platform SpeechRecognizer through up to three attempts per start and reports
 * progress, levels, partial text, a final result or a failure message through the constructor
 * callbacks. Each attempt destroys the previous recognizer, bumps generation and builds a new
 * recognizer whose listener is bound to that generation. Every callback and delayed task checks
 * alive(gen), so events from older attempts or after release are dropped. All work runs on the
 * main looper.
 */
package com.garvibex.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * 语音识别会话。每次尝试都建一个全新的识别器，并用 generation 丢弃旧识别器晚到的回调，
 * 这样底层晚到的端点回调不会串到下一次“开麦/录音/识别”。
 */
internal class VoiceSession(
    context: Context,
    private val onPreparing: () -> Unit,
    private val onPartial: (String) -> Unit,
    private val onLevel: (Float) -> Unit,
    private val onResult: (String) -> Unit,
    private val onFail: (String) -> Unit,
    private val onListening: (Boolean) -> Unit,
) {
    private companion object {
        const val MAX_TRIES = 3
    }

    private val host = context.hostContext()
    private val handler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    /**
     * Each attempt, release and delivered result increments this. Only callbacks carrying the
     * current value are acted on.
     */
    private var generation = 0
    private var tries = 0
    /**
     * This holds the generation whose recognizer has shown signs of life (ready, speech start or
     * RMS). The 4 s watchdog retries when it differs.
     */
    private var connectedGen = -1
    private var released = false

    val available: Boolean
        get() = try {
            SpeechRecognizer.isRecognitionAvailable(host)
        } catch (_: Throwable) {
            false
        }

    fun start() {
        released = false
        // The retry budget is reset so each start gets MAX_TRIES attempts.
        tries = 0
        attempt()
    }

    fun finish() {
        // This only asks the recognizer to stop listening, so results or errors still arrive
        // through its listener.
        try { recognizer?.stopListening() } catch (_: Throwable) {}
    }

    fun release() {
        released = true
        generation++
        val oldRecognizer = recognizer
        recognizer = null
        // Pending create, start and watchdog posts are dropped here, and the generation bump
        // silences callbacks already in flight.
        handler.removeCallbacksAndMessages(null)
        try { oldRecognizer?.cancel() } catch (_: Throwable) {}
        try { oldRecognizer?.destroy() } catch (_: Throwable) {}
    }

    private fun attempt() {
        tries++
        val gen = ++generation
        onPreparing()
        onListening(false)

        val oldRecognizer = recognizer
        recognizer = null
        if (oldRecognizer != null) {
            try { oldRecognizer.cancel() } catch (_: Throwable) {}
            try { oldRecognizer.destroy() } catch (_: Throwable) {}
        }

        handler.postDelayed({
            if (!alive(gen)) return@postDelayed
            create(gen)
        }, if (oldRecognizer == null) 0L else 240L)
    }

    private fun create(gen: Int) {
        val shiny = try {
            SpeechRecognizer.createSpeechRecognizer(host)
        } catch (_: Throwable) {
            null
        }
        if (shiny == null) {
            fail(gen, "这台手机没有语音识别服务，直接打字吧")
            return
        }
        recognizer = shiny
        shiny.setRecognitionListener(listener(gen))

        // startListening runs 90 ms after the listener is set. A 4000 ms watchdog then retries if
        // this generation never connected.
        handler.postDelayed({
            if (!alive(gen)) return@postDelayed
            val started = try {
                shiny.startListening(speechIntent())
                true
            } catch (_: Throwable) {
                false
            }
            if (!started) {
                retryOrFail(gen, "语音识别启动失败")
                return@postDelayed
            }
            handler.postDelayed({
                if (alive(gen) && connectedGen != gen) retryOrFail(gen, "识别服务没响应")
            }, 4000)
        }, 90)
    }

    private fun listener(gen: Int) = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            markConnected(gen)
            if (alive(gen)) onListening(true)
        }

        override fun onBeginningOfSpeech() {
            markConnected(gen)
        }

        override fun onRmsChanged(rmsdB: Float) {
            markConnected(gen)
            if (!alive(gen)) return
            // The mapping runs from rmsdB −2 (0) to 10 (1). For example, 4 dB gives 0.5.
            onLevel(((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
        }

        override fun onBufferReceived(buffer: ByteArray?) {}

        override fun onEndOfSpeech() {
            if (alive(gen)) onListening(false)
        }

        override fun onError(error: Int) {
            if (!alive(gen)) return
            onListening(false)
            onLevel(0f)
            when (error) {
                // Only client and busy errors are retried, within the MAX_TRIES budget. Any other
                // code fails at once with humanError's message.
                SpeechRecognizer.ERROR_CLIENT,
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> retryOrFail(gen, humanError(error))
                else -> fail(gen, humanError(error))
            }
        }

        override fun onResults(results: Bundle?) {
            if (!alive(gen)) return
            onListening(false)
            val text = results
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                .orEmpty()
            if (text.isBlank()) {
                fail(gen, "没听清，再说一次吧")
            } else {
                // Before onResult runs, the session is marked finished and generation is bumped,
                // so later callbacks and watchdog posts are ignored.
                released = true
                generation++
                try { recognizer?.cancel() } catch (_: Throwable) {}
                onResult(text)
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {
            if (!alive(gen)) return
            val text = partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                .orEmpty()
            if (text.isNotBlank()) onPartial(text)
        }

        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    private fun markConnected(gen: Int) {
        if (gen == generation) connectedGen = gen
    }

    private fun retryOrFail(gen: Int, message: String) {
        if (!alive(gen)) return
        // tries counts attempts already made. With MAX_TRIES = 3, failures after the first and
        // second attempts retry, and a failure after the third reports this message.
        if (tries < MAX_TRIES) attempt() else fail(gen, message)
    }

    private fun fail(gen: Int, message: String) {
        if (!alive(gen)) return
        onListening(false)
        onLevel(0f)
        onFail(message)
    }

    private fun alive(gen: Int) = gen == generation && !released

    private fun speechIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        // The end-of-input windows are 1500 ms of silence for complete and 1200 ms for possibly
        // complete, and input must last at least 1000 ms.
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500)
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1200)
        putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1000)
        putExtra("android.speech.extra.DICTATION_MODE", true)
    }
}
