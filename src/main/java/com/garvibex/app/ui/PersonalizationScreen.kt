/*
 * Renders the personalization page and routes each choice either to a caller callback or to a
 * runtime setter. Appearance mode and theme picks go up through onSetAppearance and onApply. Hero
 * layout, quick switch, wallpapers and the ownership card backdrop are written straight to
 * runtime. One photo-picker launcher serves three image slots: wallpaperKind records which slot a
 * launch is for, and the result handler decodes the image off the main thread, saves it through
 * runtime.saveCustomBackdrop and reports the outcome in a toast. backdropId is local state that is
 * re-read from runtime after every change.
 */
package com.garvibex.app.ui

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.AppearanceMode
import com.garvibex.app.QuickSwitchMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Label and description for each AppearanceMode. getValue below throws if a mode has no entry
 * here.
 */
private val APPEARANCE_LABELS = mapOf(
    AppearanceMode.SYSTEM to ("跟随系统" to "白天用日间主题，夜里用夜间主题"),
    AppearanceMode.LIGHT to ("浅色" to "一直用日间主题"),
    AppearanceMode.DARK to ("深色" to "一直用夜间主题"),
)

/**
 * 「我的 → 个性化」：外观模式、四季主题（日间 / 夜间两个页签）、首页展厅布局、
 * 快捷切换、相伴卡背景与自定义壁纸。选主题交给 [onApply]，由主界面统一落盘并换色。
 */
@Composable
fun PersonalizationScreen(
    runtime: AppRuntime,
    appearance: AppearanceMode,
    onSetAppearance: (AppearanceMode) -> Unit,
    lightThemeId: String,
    darkThemeId: String,
    currentThemeId: String,
    isDark: Boolean,
    onApply: (ThemeResolver.Pick) -> Unit,
    onOpenCarAppearance: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = LocalAppColors.current
    // Opens on the side currently in effect: NIGHT when ThemeResolver reports dark, otherwise DAY.
    // remember has no key, so later appearance changes do not move the tab.
    var tab by remember { mutableStateOf(if (ThemeResolver.isDark(appearance, isDark)) ThemeTab.NIGHT else ThemeTab.DAY) }
    val heroLayout by runtime.heroLayout.collectAsState()
    val quickSwitch by runtime.quickSwitch
    val customBackdrop by runtime.customBackdrop
    // After every setter this is re-read from runtime, so the highlight shows the stored id rather
    // than the requested one.
    var backdropId by remember { mutableStateOf(runtime.ownershipBackdropId()) }
    // Tells the launcher callback which slot the next result belongs to, so it must be set before
    // every launch.
    var wallpaperKind by remember { mutableStateOf(CustomBackdropKind.WALLPAPER_DAY) }

    val pickWallpaper = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Copied into a local before the coroutine starts, so a later write to wallpaperKind
        // cannot redirect this save.
        val kind = wallpaperKind
        scope.launch {
            val bmp = withContext(Dispatchers.IO) {
                // Decodes on the IO dispatcher. A thrown exception and a stream that cannot be
                // opened both end as null, which is reported as an unreadable image.
                runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
            }
            // saveCustomBackdrop is called only when decoding produced a bitmap.
            val ok = bmp != null && runtime.saveCustomBackdrop(kind, bmp)
            // A saved ownership image also selects the custom backdrop. A saved wallpaper is only
            // stored and shows once the custom theme is chosen.
            if (ok && kind == CustomBackdropKind.OWNERSHIP) {
                runtime.setOwnershipBackdropId(OwnershipBackdrops.CUSTOM_ID)
                backdropId = runtime.ownershipBackdropId()
                toast(context, "相伴卡背景已换好，回首页查看")
            } else {
                // This branch also covers a failed ownership save, which then shows the
                // unreadable-image toast.
                toast(context, if (ok) "壁纸已换好，选「自定义」主题即可看到" else "这张图读不出来，换一张再试")
            }
        }
    }

    // System back does the same as the top bar's back button.
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        SettingsTopBar("个性化", onBack)
        Spacer(Modifier.height(14.dp))

        SettingsSection("外观模式") {
            SettingsCard {
                AppearanceMode.entries.forEach { mode ->
                    val (label, desc) = APPEARANCE_LABELS.getValue(mode)
                    SettingOptionRow(label, desc, mode == appearance) { onSetAppearance(mode) }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        SettingsSection("四季主题", "点一下即换，首页天空与主色随之变化") {
            SettingsCard {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ThemeTab.entries.forEach { t ->
                        Text(
                            t.label,
                            color = if (t == tab) colors.accent else colors.textSecondary,
                            fontSize = 14.sp,
                            modifier = Modifier.clickable { tab = t }.padding(horizontal = 6.dp, vertical = 4.dp),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Themes are laid out three to a row.
                tab.themes.chunked(3).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A theme counts as chosen when it is the stored pick for its own side:
                        // night themes are compared with darkThemeId and day themes with
                        // lightThemeId. A chosen theme can differ from currentThemeId, the theme
                        // on screen now.
                        row.forEach { theme ->
                            val chosen = theme.id == (if (theme.night) darkThemeId else lightThemeId)
                            Column(
                                Modifier.weight(1f).clickable {
                                    // ThemeResolver decides what the tap does under the current
                                    // appearance mode. BLOCKED applies nothing, OTHER_SIDE applies
                                    // the pick but it shows only after switching sides, and NONE
                                    // applies it directly.
                                    val pick = ThemeResolver.pick(appearance, isDark, theme, lightThemeId, darkThemeId)
                                    when (pick.hint) {
                                        ThemeResolver.PickHint.BLOCKED ->
                                            toast(context, "当前外观模式用不了${tab.label}主题，先把外观模式改成跟随系统")
                                        ThemeResolver.PickHint.OTHER_SIDE -> {
                                            onApply(pick)
                                            toast(context, "已选好，切到${tab.label}时生效")
                                        }
                                        ThemeResolver.PickHint.NONE -> onApply(pick)
                                    }
                                },
                            ) {
                                ThemeSwatch(
                                    theme, theme.night,
                                    Modifier.fillMaxWidth().height(56.dp).then(
                                        if (chosen) Modifier.border(2.dp, colors.accent, RoundedCornerShape(8.dp)) else Modifier,
                                    ),
                                )
                                Text(
                                    theme.label + if (theme.id == currentThemeId) " · 当前" else "",
                                    color = if (chosen) colors.accent else colors.textPrimary, fontSize = 12.sp,
                                )
                            }
                        }
                        // A short last row is padded with weighted spacers so every cell keeps the
                        // same width; a row of 2 themes gets 1 spacer.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        SettingsSection("自定义壁纸", "「自定义」主题的背景图，日间夜间各一张") {
            SettingsCard {
                // A slot counts as set when its stored value in customBackdrop is above 0.
                listOf(CustomBackdropKind.WALLPAPER_DAY to "日间壁纸", CustomBackdropKind.WALLPAPER_NIGHT to "夜间壁纸").forEach { (kind, label) ->
                    val has = if (kind == CustomBackdropKind.WALLPAPER_DAY) customBackdrop.day > 0L else customBackdrop.night > 0L
                    ClickRow(label, if (has) "已设置，点此更换" else "从相册选一张") {
                        // Set before launch so the result handler saves into this slot.
                        wallpaperKind = kind
                        pickWallpaper.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                    // The remove row appears only for a slot that is already set.
                    if (has) ClickRow("移除$label", null, chevron = false) { runtime.clearCustomBackdrop(kind) }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        SettingsSection("首页展厅布局") { SettingsCard { HeroLayoutCards(heroLayout) { runtime.setHeroLayout(it) } } }
        Spacer(Modifier.height(18.dp))
        SettingsSection("快捷切换", "首页一键换主题和相伴卡背景") {
            SettingsCard {
                QuickSwitchMode.entries.forEach { mode ->
                    SettingOptionRow(mode.label, mode.desc, mode == quickSwitch.mode) { runtime.setQuickSwitchMode(mode) }
                }
                // The two per-location dot switches are shown only in DOT mode.
                if (quickSwitch.mode == QuickSwitchMode.DOT) {
                    SwitchRow("车模上的小白点", null, quickSwitch.carDot) { runtime.setCarQuickDotEnabled(it) }
                    SwitchRow("相伴卡上的小白点", null, quickSwitch.cardDot) { runtime.setCardQuickDotEnabled(it) }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        SettingsSection("相伴卡背景") {
            SettingsCard {
                // Preset backdrops come first. The custom option is added separately below because
                // it also drives the picker.
                OwnershipBackdrops.ALL.forEach { b ->
                    SettingOptionRow(b.label, "", b.id == backdropId) {
                        runtime.setOwnershipBackdropId(b.id)
                        backdropId = runtime.ownershipBackdropId()
                    }
                }
                // 自定义：已有图片时先选中它，选中后再点一次从相册换一张
                val custom = OwnershipBackdrops.byId(OwnershipBackdrops.CUSTOM_ID)
                val hasOwn = customBackdrop.ownership > 0L
                // When an image exists and another backdrop is selected, the first tap only
                // selects custom. A tap while custom is already selected, or when no image exists,
                // opens the picker.
                SettingOptionRow(custom.label, if (hasOwn) "已设置，选中后再点一次更换" else "从相册选一张", custom.id == backdropId) {
                    if (hasOwn && backdropId != custom.id) {
                        runtime.setOwnershipBackdropId(custom.id)
                        backdropId = runtime.ownershipBackdropId()
                    } else {
                        wallpaperKind = CustomBackdropKind.OWNERSHIP
                        pickWallpaper.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        SettingsCard { ClickRow("车模外观", "自定义车模、车漆与车牌", onClick = onOpenCarAppearance) }
        Spacer(Modifier.height(24.dp))
    }
}
