package com.garvibex.app.geely

/** Grabador accesible en [baseUrl]. */
data class RecorderDevice(val baseUrl: String, val note: String)
