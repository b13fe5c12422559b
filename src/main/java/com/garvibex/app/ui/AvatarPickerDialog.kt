/*
 * Shows a modal avatar chooser as a rounded card centred over a dimmed, full-screen scrim. The
 * card holds a title row with a close button, a grid of built-in avatars five to a row, a
 * custom-photo button with an optional remove button, and a note about local storage.
 * AvatarPickerDialog reads the selection from current and whether a custom photo exists from
 * bitmap. It reports taps only through its callbacks and keeps no state of its own, so the
 * highlight and preview change only when the caller passes new values. AvatarSlot wraps each grid
 * cell with the circular clip, the accent ring and the check badge.
 */
package com.garvibex.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * 头像选择弹窗。
 *
 * 居中卡片：顶部标题 + X 关闭；下方每排 5 个内置头像（圆形），选中带强调色
 * 描边 + 右下角对勾；底部横排一个「从相册选择照片」按钮（有自定义头像时变成「更换自定义
 * 照片」+ 一个移除小按钮）；再下一行小字「自定义照片只保存在本机，不会上传」。
 *
 * 这里只负责触发回调，选图与保存由调用方完成。
 */
@Composable
fun AvatarPickerDialog(
    current: AvatarChoice,
    bitmap: Bitmap?,
    onPickPreset: (Int) -> Unit,
    onPickCustom: () -> Unit,
    onClearCustom: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Every colour used in this dialog comes from this one lookup of the app colour scheme.
    val c = LocalAppColors.current

    // Because the platform width is turned off, the dialog window can span the screen, so the
    // scrim Box below fills it and taps outside the card reach its onDismiss.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,   // 我们自己控制宽度
        ),
    ) {
        // 全屏幕遮罩，点遮罩关闭；点卡片本身不穿透
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.56f))
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            // fillMaxWidth runs before the 22dp horizontal padding, so the card is the full width
            // minus 44dp. For example, a 360dp-wide screen gives a 316dp card.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .clickable {},   // 吞掉点击，避免冒泡到遮罩
                shape = RoundedCornerShape(22.dp),
                color = c.dialogBg,
                shadowElevation = 20.dp,
            ) {
                Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 18.dp)) {
                    // ── 标题行 + 关闭 ──
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With weight(1f), the title column takes all the width the 28dp close
                        // button leaves, which pins that button to the right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "选择头像",
                                color = c.textPrimary,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "挑一个合眼缘的，也可以换成自己的照片",
                                color = c.textSecondary,
                                fontSize = 11.5.sp,
                            )
                        }
                        // The close button calls the same onDismiss as tapping the scrim, so both
                        // ways of closing behave alike.
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(c.chipBg)
                                .clickable(onClick = onDismiss),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Filled.Close,
                                contentDescription = "关闭",
                                modifier = Modifier.size(15.dp),
                                tint = c.textSecondary,
                            )
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    // ── 内置头像：每排 5 个槽位 ──
                    val rows = (AvatarCatalog.count + 4) / 5
                    // rows is a ceiling division of the catalog count by 5. With 12 avatars, (12 +
                    // 4) / 5 = 3 rows, and the last row holds indices 10 and 11. With 0 avatars,
                    // no rows and no grid are drawn.
                    for (row in 0 until rows) {
                        // A 9dp gap goes only between rows, never above the first, matching the
                        // 9dp horizontal spacing inside each row.
                        if (row > 0) Spacer(Modifier.height(9.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(9.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            for (col in 0 until 5) {
                                // This maps grid position to catalog index row-major. For example,
                                // row 2, column 1 gives 2 * 5 + 1 = 11.
                                val idx = row * 5 + col
                                if (idx >= AvatarCatalog.count) {
                                    // Missing cells in the last row still take a weight(1f) share.
                                    // Remaining avatars therefore keep the same width as in full
                                    // rows instead of stretching. With 12 avatars, the third row
                                    // gets two avatars and three spacers.
                                    Spacer(modifier = Modifier.weight(1f))
                                } else {
                                    // A slot is marked only when current is a Preset whose index
                                    // equals this cell's index. For any other kind of choice, no
                                    // grid slot is highlighted.
                                    val isSel = current is AvatarChoice.Preset && current.index == idx
                                    // The lambda captures this iteration's idx, so each slot
                                    // reports its own catalog index to onPickPreset.
                                    AvatarSlot(
                                        selected = isSel,
                                        modifier = Modifier.weight(1f),
                                        onClick = { onPickPreset(idx) },
                                    ) {
                                        // Crop fills the whole circular slot. The content
                                        // description numbers avatars from 1, so index 0 reads as
                                        // avatar 1.
                                        Image(
                                            painter = painterResource(AvatarCatalog.drawableAt(idx)),
                                            contentDescription = "内置头像 ${idx + 1}",
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop,
                                        )
                                    }
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    // ── 从相册选择照片 + 可选的移除按钮 ──
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The modifier order is clip, background, clickable and then padding. The
                        // rounded fill and the touch ripple therefore cover the padded area, and
                        // weight(1f) gives this button whatever width the remove button leaves.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(14.dp))
                                .background(c.chipBg)
                                .clickable(onClick = onPickCustom)
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A non-null bitmap replaces the camera icon with a 30dp circular
                            // preview and switches the label to the "change" wording. Both
                            // branches add the same 10dp gap before the text.
                            if (bitmap != null) {
                                // 圆形自定义头像预览
                                Image(
                                    bitmap = bitmap.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(30.dp)
                                        .clip(CircleShape),
                                    contentScale = ContentScale.Crop,
                                )
                                Spacer(Modifier.width(10.dp))
                            } else {
                                Icon(
                                    Icons.Filled.PhotoCamera,
                                    contentDescription = null,
                                    modifier = Modifier.size(19.dp),
                                    tint = c.textPrimary,
                                )
                                Spacer(Modifier.width(10.dp))
                            }
                            Text(
                                if (bitmap != null) "更换自定义照片" else "从相册选择照片",
                                color = c.textPrimary,
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.Medium,
                            )
                        }
                        // The 44dp remove button appears only while a custom bitmap exists. It
                        // only calls onClearCustom, so it disappears only when the caller passes a
                        // null bitmap back in.
                        if (bitmap != null) {
                            Spacer(Modifier.width(9.dp))
                            Box(
                                modifier = Modifier
                                    .size(44.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(c.chipBg)
                                    .clickable(onClick = onClearCustom),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.Filled.Close,
                                    contentDescription = "移除自定义头像",
                                    modifier = Modifier.size(17.dp),
                                    tint = c.textSecondary,
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(10.dp))

                    // The footer note is centred across the full card width and uses the secondary
                    // text colour at 70% alpha.
                    Text(
                        "自定义照片只保存在本机，不会上传",
                        modifier = Modifier.fillMaxWidth(),
                        color = c.textSecondary.copy(alpha = 0.7f),
                        fontSize = 10.5.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/** 单个槽位：圆形头像 + 选中时强调色描边 + 右下角对勾。 */
@Composable
private fun AvatarSlot(
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val c = LocalAppColors.current
    // aspectRatio(1f) makes the cell square, with its side set by the weighted width the caller
    // gives. This outer Box lets the badge overlap the avatar circle.
    Box(
        modifier = modifier.aspectRatio(1f),
        contentAlignment = Alignment.TopStart,
    ) {
        // 选中时加一圈描边
        val ringModifier = if (selected) {
            // The ring is applied after the circular clip, so the 2dp accent stroke follows the
            // circle's edge.
            Modifier.border(2.dp, c.accent, CircleShape)
        } else {
            Modifier
        }
        // Clicks are attached after the clip, so the ripple is drawn inside the circle.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .then(ringModifier)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // When selected, the image is inset 3dp, leaving a 1dp gap inside the 2dp ring. When
            // unselected, it fills the whole circle.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(if (selected) 3.dp else 0.dp)
                    .clip(CircleShape),
                contentAlignment = Alignment.TopStart,
            ) {
                // Callers supply the image, and this inner clip keeps it circular at the inset
                // size.
                content()
            }
        }
        // The badge is declared after the image box, so it draws on top. It sits at the
        // bottom-right corner of the square cell, which lies outside the inscribed circle, so it
        // partly overhangs the avatar.
        if (selected) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .size(15.dp)
                    .clip(CircleShape)
                    .background(c.accent),
                contentAlignment = Alignment.Center,
            ) {
                // A 9dp white check centred on the 15dp accent dot.
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(9.dp),
                    tint = Color.White,
                )
            }
        }
    }
}
