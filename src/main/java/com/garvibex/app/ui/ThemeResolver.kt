package com.garvibex.app.ui

import com.garvibex.app.AppearanceMode
import kotlin.random.Random

/**
 * Stateless theme / appearance decisions.
 *
 * [AppearanceMode] only decides which sky is shown and whether it follows the
 * system. Everything here is a pure function with no Android dependency, so
 * the matrix is unit-testable.
 */
object ThemeResolver {

    /** Resolve the mode + raw system flag to the flag the UI should use. */
    fun isDark(mode: AppearanceMode, systemDark: Boolean): Boolean =
        mode.lockedDark ?: systemDark

    /**
     * The sky actually drawn. A locked mode overrides [dark]; the stored id of
     * the resulting side is used, falling back to that side's default sky.
     */
    fun activeTheme(
        mode: AppearanceMode,
        dark: Boolean,
        lightThemeId: String,
        darkThemeId: String,
    ): SeasonTheme = if (mode.lockedDark ?: dark) safeDark(darkThemeId) else safeLight(lightThemeId)

    /** A day sky is always valid for the light side. */
    fun safeLight(id: String): SeasonTheme = SeasonThemes.byId(id).takeUnless { it.night }
        ?: SeasonThemes.DAY.first()

    /** A night sky is always valid for the dark side. */
    fun safeDark(id: String): SeasonTheme = SeasonThemes.byId(id).takeIf { it.night }
        ?: SeasonThemes.NIGHT

    /**
     * Whether [theme] may be chosen under [mode]. A forced mode makes the other
     * side unreachable, so only this side's skies are offered.
     */
    fun canPick(mode: AppearanceMode, theme: SeasonTheme): Boolean = when (mode) {
        // SYSTEM can show either side, so every sky is pickable.
        AppearanceMode.SYSTEM -> true
        AppearanceMode.LIGHT -> !theme.night
        AppearanceMode.DARK -> theme.night
    }

    /**
     * A theme decision. [hint] says whether the app has to leave the side the
     * user was looking at in order to show it.
     */
    data class Pick(
        val mode: AppearanceMode,
        val lightThemeId: String,
        val darkThemeId: String,
        val hint: PickHint = PickHint.NONE,
    )

    enum class PickHint {
        NONE,
        /** Under SYSTEM, the chosen side is not the one currently on screen. */
        OTHER_SIDE,
        /** Under a forced mode, the side the user was viewing cannot show this sky. */
        BLOCKED,
    }

    /**
     * Switching to a sky: it becomes canonical for its own side, the other side
     * is untouched, and the appearance mode is never changed. A forced mode
     * blocks a sky of the other side instead of mutating the mode.
     */
    fun pick(
        mode: AppearanceMode,
        systemDark: Boolean,
        theme: SeasonTheme,
        lightThemeId: String,
        darkThemeId: String,
    ): Pick {
        // Both stored ids are normalized first, so every result, including BLOCKED, carries a
        // valid sky for each side.
        val light = safeLight(lightThemeId)
        val dark = safeDark(darkThemeId)
        if (!canPick(mode, theme)) return Pick(mode, light.id, dark.id, PickHint.BLOCKED)
        // Forced modes never get OTHER_SIDE, since canPick already limited them to the visible
        // side.
        return if (theme.night) Pick(
            mode, light.id, theme.id,
            hint = if (mode == AppearanceMode.SYSTEM && !systemDark) PickHint.OTHER_SIDE else PickHint.NONE,
        ) else Pick(
            mode, theme.id, dark.id,
            hint = if (mode == AppearanceMode.SYSTEM && systemDark) PickHint.OTHER_SIDE else PickHint.NONE,
        )
    }

    /**
     * Themes a shuffle may land on for a given sky: every non-`custom` theme
     * of that side.
     */
    fun poolOf(theme: SeasonTheme): List<SeasonTheme> {
        // The night pool draws from NIGHT_ALL, while safeDark falls back to the single NIGHT.
        val source = if (theme.night) SeasonThemes.NIGHT_ALL else SeasonThemes.DAY
        return source.filter { !it.custom }
    }

    /**
     * Shuffle stays on the side the user is looking at — it is a way to roll a
     * sky, not a light/dark switch — and never re-rolls the sky already showing.
     */
    fun randomSwitch(
        mode: AppearanceMode,
        systemDark: Boolean,
        lightThemeId: String,
        darkThemeId: String,
        random: Random = Random.Default,
    ): Pick {
        // A locked mode overrides the system flag, so the rolled side follows the lock.
        val dark = isDark(mode, systemDark)
        val current = activeTheme(mode, dark, lightThemeId, darkThemeId)
        val pool = poolOf(current)
        // When the current sky is the only one in its pool, the filter empties and the pool itself
        // is used, so the roll repeats that sky.
        val candidates = pool.filter { it.id != current.id }.ifEmpty { pool }
        val chosen = candidates[random.nextInt(candidates.size)]
        // Rolls only the side now shown; the other side's id is still normalized, so a stale or
        // wrong-side id becomes that side's default.
        return if (dark) {
            Pick(mode, lightThemeId = safeLight(lightThemeId).id, darkThemeId = chosen.id)
        } else {
            Pick(mode, lightThemeId = chosen.id, darkThemeId = safeDark(darkThemeId).id)
        }
    }
}
