package com.garvibex.app.ui

import androidx.compose.ui.graphics.Color

/**
 * A selectable theme: a paired light/dark gradient, an accent per mode, a
 * painted scene, a mood line, and the scene palette colors.
 */
data class SeasonTheme(
    /** Theme identifier. */
    val id: String,
    val label: String,
    val mood: String,
    val gradient: List<Color>,
    val gradientDark: List<Color>,
    val accent: Color,
    val accentDark: Color,
    val scene: SceneKind,
    /** Nighttime theme; also the default for [forcesDarkContent]. */
    val night: Boolean = false,
    val forcesDarkContent: Boolean = night,
    /** Scene colors (transparent by default). */
    val sceneA: Color = Color.Transparent,
    val sceneB: Color = Color.Transparent,
    val sceneC: Color = Color.Transparent,
    /** Ink color of the scene. */
    val sceneInk: Color = Color.Transparent,
    /** Multiplier applied to the veil alpha. */
    val veilAlphaScale: Float = 0.16f,
    /** Scrim alpha multiplier. */
    val scrimAlphaScale: Float = 1f,
    /** True for a custom theme. */
    val custom: Boolean = false,
) {
    /**
     * Returns gradientDark when dark is true, else gradient. The two lists are held separately, so
     * nothing here makes them the same length or non-empty.
     */
    fun gradient(dark: Boolean) = if (dark) gradientDark else gradient
    /**
     * Same light/dark choice as gradient(dark), applied to the accent pair.
     */
    fun accent(dark: Boolean) = if (dark) accentDark else accent
    /** Scene palette colors as a unit. */
    fun palette() = ScenePalette(sceneA, sceneB, sceneC, sceneInk)
    /** True when the theme's scene is animated. */
    val animated: Boolean get() = scene.animated
}
