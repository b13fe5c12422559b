/*
 * Builds the home-screen widget settings block: a row of layout thumbnails for switching styles
 * and, when the style is "d", a card-background picker with a preview and a reset link.
 * WidgetSettingsGroup reads the stored style, a revision counter and a wallpaper flag from
 * WidgetStyle and WidgetWallpaper, then hands them with callbacks to the stateless WidgetSection.
 * Each callback writes to storage, updates the local state and calls VehicleWidget.render so
 * widgets already on the home screen redraw. A picked image is first shrunk by decodeScaled and
 * then passed to WidgetWallpaper.save.
 */
package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.widget.VehicleWidget
import com.garvibex.app.widget.WidgetStyle
import com.garvibex.app.widget.WidgetWallpaper

/** 桌面小组件设置：选版式 + 换卡片背景。 */
@Composable
fun WidgetSettingsGroup() {
    val ctx = LocalContext.current
    val colors = LocalAppColors.current

    // remember has no key, so the stored style is read only on first composition; later changes
    // made outside this screen show up only after it leaves and re-enters composition.
    var style by remember { mutableStateOf(WidgetStyle.style(ctx)) }
    // revision is read back after every save or clear and keys the preview in WidgetSection, so a
    // second custom image still reloads the preview even though hasWallpaper stays true.
    var revision by remember { mutableIntStateOf(WidgetStyle.revision(ctx)) }
    var hasWallpaper by remember { mutableStateOf(WidgetWallpaper.exists(ctx)) }

    // The callback gets a null uri when the user closes the picker without choosing, and then
    // nothing is shown or changed.
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            // Any exception from decoding or saving becomes false, so a bad file shows the error
            // toast instead of crashing; ok is true only when a bitmap was decoded and save
            // returned true.
            val ok = runCatching {
                val bmp = decodeScaled(ctx, uri, 1_600)
                bmp != null && WidgetWallpaper.save(ctx, bmp)
            }.getOrDefault(false)
            Toast.makeText(
                ctx,
                if (ok) "背景已保存，桌面上立刻生效" else "这张图读不出来，换一张试试",
                Toast.LENGTH_SHORT,
            ).show()
            // State is touched only on success, and revision is re-read after save so the new
            // value reflects the stored image.
            if (ok) {
                revision = WidgetStyle.revision(ctx)
                hasWallpaper = true
                VehicleWidget.render(ctx)
            }
        }
    }

    // onPick sets local state first so the thumbnail highlight moves at once, then persists the
    // style and redraws the widget; onReset clears the file before re-reading revision so the
    // preview key changes.
    WidgetSection(
        style = style,
        revision = revision,
        hasWallpaper = hasWallpaper,
        onPick = {
            style = it
            WidgetStyle.setStyle(ctx, it)
            VehicleWidget.render(ctx)
        },
        onPickImage = {
            pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        },
        onReset = {
            WidgetWallpaper.clear(ctx)
            revision = WidgetStyle.revision(ctx)
            hasWallpaper = false
            VehicleWidget.render(ctx)
            Toast.makeText(ctx, "已恢复默认背景", Toast.LENGTH_SHORT).show()
        },
    )

    Spacer(Modifier.height(10.dp))
    Text(
        "两套版式随时可以换，桌面上已有的卡片会立刻跟着变，不用删掉重加。",
        color = colors.textSecondary,
        fontSize = 11.sp,
        lineHeight = 16.sp,
    )
}

/**
 * Holds no state of its own: everything comes from parameters and every change goes out through
 * onPick, onPickImage or onReset.
 */
@Composable
private fun WidgetSection(
    style: String,
    revision: Int,
    hasWallpaper: Boolean,
    onPick: (String) -> Unit,
    onPickImage: () -> Unit,
    onReset: () -> Unit,
) {
    val colors = LocalAppColors.current
    val ctx = LocalContext.current
    SettingsSection("桌面小组件", subtitle = "续航 · 五个控车按键") {
        SettingsCard {
            androidx.compose.foundation.layout.Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Each thumbnail takes weight 1 so all share the width equally, and the 9dp spacer
                // is added only before the second and later ones, giving gaps only between
                // thumbnails.
                WidgetStyle.ALL.forEachIndexed { index, s ->
                    if (index > 0) {
                        Spacer(Modifier.width(9.dp))
                    }
                    WidgetStyleThumb(
                        style = s,
                        selected = style == s,
                        modifier = Modifier.weight(1f),
                        onClick = { onPick(s) },
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // Any style value other than "d", including an unknown one, gets the second
            // description.
            Text(
                when (style) {
                    "d" ->
                        "沉浸：一张图铺满卡片，下半部分压暗保证白字读得清。"
                    else ->
                        "素纸：浅色卡 + 发丝分隔线，跟系统自带的卡片最接近。"
                },
                color = colors.textSecondary,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )

            // Background controls exist only for style "d"; the other style has no picture to
            // replace.
            if (style == "d") {
                Spacer(Modifier.height(14.dp))
                // Keyed on revision and hasWallpaper so the stored preview is reloaded after a
                // save or reset; a read failure yields null and the box then shows only its
                // gradient.
                val preview = remember(revision, hasWallpaper) {
                    runCatching { WidgetWallpaper.preview(ctx)?.asImageBitmap() }.getOrNull()
                }
                androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                    // 背景预览：没有图时只露出底下的渐变
                    Box(
                        modifier = Modifier
                            .size(width = 52.dp, height = 30.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(
                                Brush.linearGradient(
                                    listOf(
                                        Color(0xFF3F5266),
                                        Color(0xFF9DB3C9),
                                    ),
                                ),
                            )
                            .border(1.dp, colors.border, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        if (preview != null) {
                            androidx.compose.foundation.Image(
                                bitmap = preview,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            "卡片背景",
                            color = colors.textPrimary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            if (hasWallpaper) "已用自定义图 · 下半部分会自动压暗"
                            else "默认黄昏渐变 · 可以换成自己的图",
                            color = colors.textSecondary,
                            fontSize = 11.sp,
                            lineHeight = 15.sp,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Clip comes before clickable so the touch ripple stays inside the rounded
                    // corners, and padding comes last so the padded area is also clickable.
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(onClick = onPickImage)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Filled.PhotoCamera,
                            null,
                            Modifier.size(14.dp),
                            tint = colors.accent,
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            "换图",
                            color = colors.accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                // The reset link appears only when a custom image is stored, since otherwise there
                // is nothing to clear.
                if (hasWallpaper) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "恢复默认背景",
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(onClick = onReset)
                            .padding(horizontal = 2.dp, vertical = 4.dp),
                        color = colors.textSecondary,
                        fontSize = 11.sp,
                    )
                }
            }

            Spacer(Modifier.height(14.dp))
            androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.Top) {
                Icon(
                    Icons.Filled.Info,
                    null,
                    Modifier
                        .padding(top = 1.dp)
                        .size(16.dp),
                    tint = colors.textSecondary,
                )
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "放到桌面",
                        color = colors.textPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "长按桌面空白处 → 添加小部件 → 选「图个吉利」→ 拖到桌面。" +
                            "4×2 摆放最合适，放着就能看续航，五个按键点一下直接控车。",
                        color = colors.textSecondary,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                    )
                }
            }
        }
    }
}

/**
 * 迷你版式预览（左栏 + 右栏 + 底部五键），
 * 选中态用强调色描边。
 */
@Composable
private fun WidgetStyleThumb(
    style: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // isDark picks between two looks: for "d" the marks are white on a gradient, otherwise they
    // use the text colour on the panel colour.
    val colors = LocalAppColors.current
    val shape = RoundedCornerShape(14.dp)
    val isDark = style == "d"
    val bg = if (isDark) Color.Transparent else colors.panelBg
    val fg = if (isDark) Color.White else colors.textPrimary
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Modifier order matters: clip before background rounds the fill, border is drawn over it,
        // and clickable sits before padding so the whole 56dp box, not just the inner area, reacts
        // to taps.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(shape)
                .then(
                    if (isDark) {
                        Modifier.background(
                            Brush.linearGradient(
                                listOf(Color(0xFF35506B), Color(0xFF8FA9C4)),
                            ),
                        )
                    } else {
                        Modifier.background(bg)
                    },
                )
                .border(1.5.dp, if (selected) colors.accent else colors.border, shape)
                .clickable(onClick = onClick)
                .padding(6.dp),
        ) {
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives this row the height left after the 6dp padding on each side,
                // the 4dp spacer and the 9dp key row: 56 − 12 − 4 − 9 = 31dp.
                Row(verticalAlignment = Alignment.Top, modifier = Modifier.weight(1f)) {
                    // 左栏
                    Column(Modifier.weight(1f)) {
                        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                            Bar(width = 13.dp, height = 3.dp, color = fg.copy(alpha = 0.85f))
                            Spacer(Modifier.width(3.dp))
                            Bar(width = 8.dp, height = 3.dp, color = fg.copy(alpha = 0.45f))
                        }
                        Spacer(Modifier.height(4.dp))
                        Bar(width = 26.dp, height = 9.dp, color = fg.copy(alpha = 0.9f))
                        Spacer(Modifier.height(3.dp))
                        // The underline uses white for the dark look and the accent colour for the
                        // light one, with slightly different alphas.
                        Bar(
                            width = 30.dp,
                            height = 2.dp,
                            color = (if (isDark) Color.White else colors.accent)
                                .copy(alpha = if (isDark) 0.7f else 0.75f),
                        )
                    }
                    // 右栏
                    Spacer(Modifier.width(5.dp))
                    // With weights 1 and 0.95 the right block gets a little less than half of the
                    // width left after the 5dp spacer; in the light look it is transparent, so
                    // only its space shows.
                    Box(
                        modifier = Modifier
                            .weight(0.95f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(6.dp))
                            .background(
                                if (isDark) Color.White.copy(alpha = 0.16f) else Color.Transparent,
                            ),
                    )
                }
                Spacer(Modifier.height(4.dp))
                // 底部：五键
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.height(9.dp),
                ) {
                    // Five keys of weight 1 with four 3dp gaps between them, so every key has the
                    // same width.
                    repeat(5) { index ->
                        if (index > 0) {
                            Spacer(Modifier.width(3.dp))
                        }
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .clip(RoundedCornerShape(2.dp))
                                .background(
                                    if (isDark) Color.White.copy(alpha = 0.26f)
                                    else fg.copy(alpha = 0.07f),
                                ),
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(7.dp))
        // Label colour and weight follow selected, matching the accent border drawn on the
        // thumbnail.
        Text(
            WidgetStyle.displayName(style),
            color = if (selected) colors.accent else colors.textSecondary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        )
    }
}

@Composable
private fun Bar(width: Dp, height: Dp, color: Color) {
    // The corner radius is half the height, so every bar gets fully round ends; a 3dp bar gets a
    // 1.5dp radius.
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(height / 2))
            .background(color),
    )
}

/** 按最长边不超过 maxSize 降采样解码，避免把整张原图读进内存。 */
private fun decodeScaled(ctx: Context, uri: Uri, maxSize: Int): Bitmap? = runCatching {
    val cr = ctx.contentResolver
    // The first pass sets inJustDecodeBounds, so decodeStream returns no bitmap and only fills
    // outWidth and outHeight.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // If the stream cannot be opened, bounds stays unfilled and the next check returns null.
    cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    // Non-positive sizes mean the data could not be read as an image, so no second decode is
    // attempted.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
    var sample = 1
    // The sample doubles until both sides divided by it fit within maxSize; for 4000×3000 with
    // 1600, sample 1 gives 4000, sample 2 gives 2000, and sample 4 gives 1000×750, where the loop
    // stops.
    while (bounds.outWidth / sample > maxSize || bounds.outHeight / sample > maxSize) {
        sample *= 2
    }
    // A fresh stream is opened because the bounds pass has already consumed the first; this
    // returns null if the stream cannot be opened or decoding fails, and runCatching turns any
    // thrown error into null as well.
    cr.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}.getOrNull()
