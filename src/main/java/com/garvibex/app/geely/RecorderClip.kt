package com.garvibex.app.geely

/** Un vídeo del grabador. */
data class RecorderClip(
    val path: String,
    val name: String,
    val size: Long,
    val timeMs: Long,
    val durationSec: Int,
    val emergency: Boolean,
)
