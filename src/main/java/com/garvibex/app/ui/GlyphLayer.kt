package com.garvibex.app.ui

import androidx.compose.ui.graphics.Path

/**
 * A glyph outline [path] together with its [width].
 */
internal class GlyphLayer(val path: Path, val width: Float)
