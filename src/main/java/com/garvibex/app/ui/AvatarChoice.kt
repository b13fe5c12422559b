/*
 * Converts an avatar selection to and from a stored string, either "custom" or "preset:" plus a
 * catalog index, and decoding falls back to the first preset on bad input.
 */
package com.garvibex.app.ui

sealed interface AvatarChoice {
    data class Preset(val index: Int) : AvatarChoice
    data object Custom : AvatarChoice

    companion object {
        const val DEFAULT_RAW = "preset:0"
        const val CUSTOM_RAW = "custom"

        fun encode(choice: AvatarChoice): String = when (choice) {
            is Preset -> preset(choice.index)
            Custom -> CUSTOM_RAW
        }

        fun preset(index: Int): String = "preset:$index"

        fun decode(raw: String?, count: Int = AvatarCatalog.count): AvatarChoice {
            // Null becomes empty and whitespace is trimmed, so " custom " still decodes as Custom.
            val value = raw?.trim().orEmpty()
            if (value == CUSTOM_RAW) return Custom
            if (!value.startsWith("preset:")) return Preset(0)
            val index = value.removePrefix("preset:").toIntOrNull() ?: return Preset(0)
            // With 20 presets, "preset:20" and "preset:-1" both decode to Preset(0).
            return if (index in 0 until count) Preset(index) else Preset(0)
        }
    }
}
