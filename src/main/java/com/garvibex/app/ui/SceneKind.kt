/*
 * Enumerates the scenes a theme can paint, each with an animated flag that defaults to false;
 * SeasonTheme.animated reads that flag for its theme's scene. Entries form four blocks: NONE plus
 * ten static, ten animated, ten static, ten animated.
 */
package com.garvibex.app.ui

/**
 * The scene a theme paints behind the app. The per-scene [animated] flag
 * marks the scenes that move.
 */
enum class SceneKind(val animated: Boolean = false) {
    // ── Static ────────────────────────────────────────────────────────────
    /** No painted scene — the gradient alone. */
    NONE,
    /**
     * Declaration order sets ordinals, so inserting a scene shifts the ordinal of every later
     * entry.
     */
    MIST_HILLS,
    CLEAR_SKY,
    BLOSSOM,
    AUTUMN_WOODS,
    SNOW_FIELD,
    SEASIDE,
    WHEAT_FIELD,
    LAKE_MIRROR,
    BAMBOO_GROVE,
    DESERT_DUNE,

    // ── Animated ──────────────────────────────────────────────────────────
    CLOUD_DRIFT(animated = true),
    /**
     * Each entry here passes animated = true; without it the false default would make the scene
     * static.
     */
    PETAL_FALL(animated = true),
    SUN_DUST(animated = true),
    LIGHT_RAIN(animated = true),
    RIPPLING_LAKE(animated = true),
    BIRDS_FLY(animated = true),
    DANDELION(animated = true),
    MIST_FLOW(animated = true),
    TREE_SHADOW(animated = true),
    SUNRISE_GLOW(animated = true),

    // ── Static ────────────────────────────────────────────────────────────
    STARRY,
    CITY_NIGHT,
    MOON_VALLEY,
    NIGHT_SEA,
    MILKY_WAY,
    NIGHT_HILLS,
    PINE_NIGHT,
    SNOW_VILLAGE,
    LIGHTHOUSE,
    LAKE_STARS,

    // ── Animated ──────────────────────────────────────────────────────────
    AURORA(animated = true),
    METEOR(animated = true),
    FIREFLY(animated = true),
    NIGHT_RAIN(animated = true),
    STAR_TRAILS(animated = true),
    MOON_RIPPLE(animated = true),
    NIGHT_TRAFFIC(animated = true),
    SNOW_FALL(animated = true),
    CLOUD_MOON(animated = true),
    NIGHT_WAVES(animated = true),
}
