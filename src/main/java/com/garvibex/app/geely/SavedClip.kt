package com.garvibex.app.geely

/**
 * Un clip guardado por el usuario.
 */
data class SavedClip(
    val file: String,
    val name: String,
    val size: Long,
    val timeMs: Long,
    val emergency: Boolean,
    val savedAt: Long,       // cuándo se guardó
)
