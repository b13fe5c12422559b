/*
 * Fixed status colors for good and warning states, each with a dark variant, plus a root theme
 * that picks Material's light or dark scheme from the system setting.
 */
package com.garvibex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.garvibex.app.ui.ProvideAppColors

/** 状态色：正常 / 提醒，各分浅色与深色底两档。 */
val StatusGood = Color(0xFF2FA85C)
val StatusGoodDark = Color(0xFF4CD07D)
val StatusWarn = Color(0xFFE0902B)
val StatusWarnDark = Color(0xFFF2B24C)

/** 应用根主题：跟随系统深/浅，Material 配色与 LocalAppColors 一起提供。 */
@Composable
fun GarviBexTheme(content: @Composable () -> Unit) {
    // One reading feeds both the Material scheme and ProvideAppColors, so the two agree.
    val dark = isSystemInDarkTheme()
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        ProvideAppColors(dark, content = content)
    }
}
