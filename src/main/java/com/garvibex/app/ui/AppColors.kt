/*
 * Builds a light and a dark palette, with several fields derived from a chosen accent color, and
 * hands the active one to Compose through a composition local. appColors picks the builder by the
 * dark flag and falls back to the default accent when none is given. ProvideAppColors memoizes
 * that result per dark/accent pair and installs it for its subtree. Code outside any provider
 * reads the light palette with the default accent.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * 深/浅两套配色；accent 由调用方传入，部分颜色（弹窗/面板底、选中态、Dock 指示等）由其派生。
 * 用法：remember { appColors(dark, accent) } 或 ProvideAppColors(dark, accent)。
 */
data class AppColors(
  val isDark: Boolean,
  /** 整体渐变底色（从上到下）。 */
  val bgTop: Color,
  val bgBottom: Color,
  /** 功能卡片底色。 */
  val cardBg: Color,
  /** 通用弹窗底色。 */
  val dialogBg: Color,
  /** 面板底色。 */
  val panelBg: Color,
  /** 主要文字。 */
  val textPrimary: Color,
  /** 次要文字（副标题/说明）。 */
  val textSecondary: Color,
  /** 主色。 */
  val accent: Color,
  /** 图标底球底色。 */
  val iconBg: Color,
  /** 快捷动作按钮底色。 */
  val quickButtonBg: Color,
  /** 快捷按钮按下态。 */
  val quickButtonPressed: Color,
  /** 选中态图标底球底色。 */
  val iconBgActive: Color,
  val barTrack: Color,
  val barTrackStrong: Color,
  val chipBg: Color,
  val chipBgActive: Color,
  /** 描边。 */
  val border: Color,
  /** Dock 底色。 */
  val dockBg: Color,
  /** Dock 非选中项颜色。 */
  val dockUnselected: Color,
  /** Dock 选中指示底色。 */
  val dockIndicator: Color,
)

/** 弹窗遮罩透明度。 */
const val DIALOG_SCRIM = 0.56f

/**
 * Used whenever no accent is passed, both by appColors and as the builders' default parameter.
 */
private val DefaultAccent = Color(0xFF2FA85C)

/**
 * Being static, a new provided value recomposes the whole provided subtree instead of tracking
 * individual readers.
 */
val LocalAppColors: ProvidableCompositionLocal<AppColors> = staticCompositionLocalOf { lightColors() }

/** 按 ratio 将 RGB 线性混向 other，结果不透明。 */
private fun Color.mix(other: Color, ratio: Float): Color = Color(
  red = red + (other.red - red) * ratio,
  green = green + (other.green - green) * ratio,
  blue = blue + (other.blue - blue) * ratio,
  alpha = 1f,
)

/**
 * Dialog and panel bases are white tinted 2% and 5% toward the accent. For example, an accent red
 * channel of 0.2 gives a dialog red of 1 + (0.2 − 1) × 0.02 = 0.984. Selected icon and dock
 * indicator use the accent at 35% alpha.
 */
private fun lightColors(accent: Color = DefaultAccent) = AppColors(
  isDark = false,
  bgTop = Color(0xFFF7F9F8),
  bgBottom = Color(0xFFF2F5F3),
  cardBg = Color(0xD9FFFFFF),
  dialogBg = Color.White.mix(accent, 0.02f),
  panelBg = Color.White.mix(accent, 0.05f),
  textPrimary = Color(0xFF1B1D22),
  textSecondary = Color(0xFF7A7E87),
  accent = accent,
  iconBg = Color(0x9CFFFFFF),
  quickButtonBg = Color(0xFFFFFFFF),
  quickButtonPressed = Color(0xFFECEFF0),
  iconBgActive = accent.copy(alpha = 0.35f),
  barTrack = Color(0x33000000),
  barTrackStrong = Color(0x8C000000),
  chipBg = Color(0x99FFFFFF),
  chipBgActive = accent.copy(alpha = 0.25f),
  border = Color(0x1C000000),
  dockBg = Color(0xCCFFFFFF),
  dockUnselected = Color(0xFFB7BCC2),
  dockIndicator = accent.copy(alpha = 0.35f),
)

/**
 * Mixes the accent in more strongly (8% dialog, 10% panel) over dark grey bases, and the dock
 * indicator uses 40% alpha instead of 35%.
 */
private fun darkColors(accent: Color = DefaultAccent) = AppColors(
  isDark = true,
  bgTop = Color(0xFF0C0D10),
  bgBottom = Color(0xFF181A1F),
  cardBg = Color(0xCC14161B),
  dialogBg = Color(0xFF21242B).mix(accent, 0.08f),
  panelBg = Color(0xFF1B1E24).mix(accent, 0.10f),
  textPrimary = Color(0xFFF2F2F4),
  textSecondary = Color(0xFF8E9099),
  accent = accent,
  iconBg = Color(0x1FFFFFFF),
  quickButtonBg = Color(0xFF25282F),
  quickButtonPressed = Color(0xFF32363E),
  iconBgActive = accent.copy(alpha = 0.35f),
  barTrack = Color(0x33FFFFFF),
  barTrackStrong = Color(0x8CFFFFFF),
  chipBg = Color(0x14FFFFFF),
  chipBgActive = accent.copy(alpha = 0.25f),
  border = Color(0x2EFFFFFF),
  dockBg = Color(0xCC14161B),
  dockUnselected = Color(0xFF6A6E76),
  dockIndicator = accent.copy(alpha = 0.40f),
)

/** 按深/浅（+ 选中主题色）取配色；未传主题色时用默认主色。 */
fun appColors(dark: Boolean, accent: Color? = null): AppColors =
  if (dark) darkColors(accent ?: DefaultAccent) else lightColors(accent ?: DefaultAccent)

/** 包一层，让子树 LocalAppColors 取到当前深/浅 + 选中主题色。 */
@Composable
fun ProvideAppColors(dark: Boolean, accent: Color? = null, content: @Composable () -> Unit) {
  // Keyed on both inputs, so the palette is rebuilt only when dark or accent changes.
  val colors = remember(dark, accent) { appColors(dark, accent) }
  CompositionLocalProvider(LocalAppColors provides colors, content = content)
}
