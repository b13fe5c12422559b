package com.garvibex.app.ui

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Memo of a baked scene bitmap for one surface: the size and phase it was
 * baked at, and whether the bake failed.
 */
internal class SceneBake {
    var image: ImageBitmap? = null
    /**
     * These stay zero until a bake, and matches also requires an image, so unset sizes never
     * match.
     */
    var width = 0
    var height = 0
    // NaN until set, so no phase compares equal to it.
    var phase = Float.NaN
    var failed = false

    // True when a bitmap exists and was baked at this size and phase.
    fun matches(w: Int, h: Int, p: Float) =
        image != null && width == w && height == h && phase == p
}
