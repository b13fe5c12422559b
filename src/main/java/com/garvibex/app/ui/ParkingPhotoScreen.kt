/*
 * Renders the parking-photo page, where the user keeps a picture of the parking spot that is
 * either taken on the phone or fetched from the vehicle side. ParkingPhotoScreen collects the
 * current source and the vehicle-side fetch status from the runtime, gets a shared photo state
 * from rememberParkingPhoto, and then picks a panel: OfficialPanel for the vehicle source, or
 * TakenPhoto or EmptyPhoto for the phone source depending on whether a photo exists. Every user
 * action goes back through that photo state (useSource, capture, remove, refreshOfficial), and the
 * page redraws from what the state and the runtime flows expose. A local showPreview flag opens a
 * full-size preview dialog on top of the page, and PageAction is the button style that every panel
 * uses.
 */
package com.garvibex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvibex.app.OfficialPhotoStatus
import com.garvibex.app.ParkingPhotoRules
import com.garvibex.app.ParkingPhotoSource
import com.garvibex.app.ParkingPhotoSourceRules

/**
 * Entry composable for the page. onMessage defaults to a no-op and is passed straight to
 * rememberParkingPhoto together with the runtime. Which panel is shown is decided by the runtime's
 * source flow, not by the photo state, so the layout follows whatever source the runtime emits.
 */
@Composable
fun ParkingPhotoScreen(
    runtime: AppRuntime,
    onBack: () -> Unit,
    onMessage: (String) -> Unit = {},
) {
    val c = LocalAppColors.current
    // 照片状态跟首页「车辆位置」卡共用同一份逻辑
    val photo = rememberParkingPhoto(runtime, onMessage, 1400)
    // collectAsState makes both values follow the runtime flows, so a source switch or a status
    // change from anywhere recomposes this page.
    val source by runtime.parkingPhotoSource.collectAsState()
    val officialStatus by runtime.officialPhotoStatus.collectAsState()
    // Plain remember (not rememberSaveable), so the preview closes whenever this composable leaves
    // composition or the activity is recreated.
    var showPreview by remember { mutableStateOf(false) } // 是否打开大图预览
    // Enabled under the same condition that shows the dialog below, so back is intercepted only
    // while the preview is visible; otherwise back falls through to the next handler and reaches
    // the normal exit.
    BackHandler(enabled = showPreview && photo.thumb != null) { showPreview = false }

    // The insets and horizontal padding come after verticalScroll, so they apply to the scrolled
    // content and move with it instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp),
    ) {
        ScreenTopBar(title = "驻车拍照", onBack = onBack)
        Spacer(Modifier.height(4.dp))
        Text(
            "地库里坐标再准也找不到那一格，柱子上的编号才认得出。",
            color = c.textSecondary,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
        Spacer(Modifier.height(16.dp))

        // The header holds no state of its own; it only reports the source the user tapped, and
        // this lambda forwards it to the shared photo state.
        SourceHeader(source = source) { chosen -> photo.useSource(chosen) }
        Spacer(Modifier.height(8.dp))
        Text(
            text = if (source == ParkingPhotoSource.OFFICIAL) {
                "车端照片由车辆环视摄像头在驻车后自动上传，只有部分车型支持（需要带环视摄像头，并在车机里开启驻车拍照）。取不到时请改用手机拍照。"
            } else {
                "照片只保存在这台手机上，重拍会覆盖上一张；退出登录时一并清除。"
            },
            color = c.textSecondary,
            fontSize = 11.sp,
            lineHeight = 16.sp,
        )
        Spacer(Modifier.height(16.dp))

        // Vehicle source gets its own panel; the phone branch below picks between the existing
        // photo and the empty placeholder.
        if (source == ParkingPhotoSource.OFFICIAL) {
            OfficialPanel(
                state = photo,
                officialPhotoStatus = officialStatus,
                onPreview = { showPreview = photo.thumb != null },
            )
            Spacer(Modifier.height(14.dp))
            Text(
                "照片从车辆云端取回后缓存在本机，换车或退出登录会一并清除。车辆不支持时，请改用手机拍照。",
                color = c.textSecondary,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        } else {
            // hasPhoto and thumb are checked separately: with hasPhoto true and thumb null,
            // TakenPhoto still shows, with its read-failure text in place of the image.
            if (photo.hasPhoto) {
                TakenPhoto(state = photo, onPreview = { showPreview = photo.thumb != null })
            } else {
                EmptyPhoto(onCapture = { photo.capture() })
            }
            Spacer(Modifier.height(14.dp))
            Text(
                "拍好后在首页「车辆位置」卡和找车页里也会显示同一张。",
                color = c.textSecondary,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }
        Spacer(Modifier.height(20.dp))
    }
    // Reading thumb once into a local makes the null check and the dialog argument use the same
    // value.
    val thumb = photo.thumb
    // Placed after the Column, so the dialog is not part of the scrolling content.
    if (showPreview && thumb != null) {
        PhotoPreviewDialog(bitmap = thumb, onDismiss = { showPreview = false })
    }
}

/**
 * Shows the active source with its icon and label, plus a tappable link to the other source. Only
 * PHONE switches to OFFICIAL; any other value switches to PHONE.
 */
@Composable
private fun SourceHeader(source: ParkingPhotoSource, onSelect: (ParkingPhotoSource) -> Unit) {
    val c = LocalAppColors.current
    // 右侧按钮切到另一种照片来源
    val other = if (source == ParkingPhotoSource.PHONE) {
        ParkingPhotoSource.OFFICIAL
    } else {
        ParkingPhotoSource.PHONE
    }
    // The label takes weight(1f), so it gets the width left over after the switch link and is cut
    // to one line when the space is too small.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = if (source == ParkingPhotoSource.PHONE) Icons.Filled.PhotoCamera else Icons.Filled.CloudDownload,
            contentDescription = null,
            tint = c.accent,
            modifier = Modifier.size(17.dp),
        )
        Spacer(Modifier.width(7.dp))
        Text(
            text = ParkingPhotoSourceRules.label(source),
            color = c.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // clip comes before clickable so the ripple stays inside the rounded corners, and the
        // padding comes after it so the padded area is part of the touch target.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .clickable { onSelect(other) }
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (other == ParkingPhotoSource.OFFICIAL) "换用车端照片（部分车型）" else "换用手机拍照",
                color = c.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = c.accent,
                modifier = Modifier.size(15.dp),
            )
        }
    }
}

/**
 * Vehicle-side panel with two layouts chosen by state.hasPhoto. Both layouts treat
 * OfficialPhotoStatus.Loading as "refreshing", which shows a spinner and turns the refresh button
 * into a no-op until the status changes.
 */
@Composable
private fun OfficialPanel(
    state: ParkingPhotoState,
    officialPhotoStatus: OfficialPhotoStatus,
    onPreview: () -> Unit,
) {
    val c = LocalAppColors.current
    val refreshing = officialPhotoStatus == OfficialPhotoStatus.Loading
    // 空态副标：有状态文案时用它，否则回落到通用提示
    val statusText = ParkingPhotoSourceRules.statusText(officialPhotoStatus)
    // now is read during composition, so a relative time label only updates when this panel
    // recomposes. A null result falls back to the generic caption further down.
    val officialAt = ParkingPhotoRules.officialTakenAt(
        hasPhoto = state.hasPhoto,
        uploadTime = state.savedAt,
        now = System.currentTimeMillis(), // 渲染时取当前时间
    )
    if (state.hasPhoto) {
        Column {
            // Worked example for the ratio below: 4000×3000 gives 1.333 and is kept; 1080×1920
            // gives 0.5625 and is raised to 0.72; 3000×1000 gives 3.0 and is lowered to 1.9.
            // coerceAtLeast(1) keeps a zero-height bitmap from dividing by zero.
            val thumb = state.thumb
            // 按照片宽高比显示，限制在 0.72..1.9 之间；没有图时用 4:3
            val ratio = if (thumb != null) {
                (thumb.width.toFloat() / thumb.height.coerceAtLeast(1)).coerceIn(0.72f, 1.9f)
            } else {
                4f / 3f
            }
            // The box follows the image's own ratio, so ContentScale.Fit shows the whole picture.
            // The phone panel uses a fixed 4:3 box with Crop instead.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(ratio)
                    .clip(RoundedCornerShape(20.dp))
                    .background(c.chipBg)
                    .clickable(onClick = onPreview),
                contentAlignment = Alignment.TopStart,
            ) {
                val bmp = state.thumb
                if (bmp != null) {
                    // Keyed on the bitmap instance, so the ImageBitmap wrapper is rebuilt only
                    // when thumb changes, not on every recomposition.
                    val image = remember(bmp) { bmp.asImageBitmap() }
                    Image(
                        bitmap = image,
                        contentDescription = "车端驻车照片，点击放大",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Text(
                        "照片读取失败，点「重新获取」",
                        modifier = Modifier.align(Alignment.Center),
                        color = c.textSecondary,
                        fontSize = 12.sp,
                    )
                }
                // 重新获取中的角标
                if (refreshing) {
                    // An overlay in the top-right corner keeps the current photo visible while a
                    // new fetch runs.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(10.dp)
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(c.panelBg.copy(alpha = 0.9f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            strokeWidth = 2.dp,
                            color = c.accent,
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 没有拍摄时间时显示「车端照片」
                Text(
                    text = officialAt ?: "车端照片",
                    color = c.accent,
                    fontSize = 12.sp,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                Text("点图放大看编号", color = c.textSecondary, fontSize = 11.5.sp, maxLines = 1)
            }
            Spacer(Modifier.height(14.dp))
            // The button stays clickable while loading, but the guard in onClick drops taps until
            // the status leaves Loading.
            PageAction(
                text = if (refreshing) "获取中…" else "重新获取",
                highlighted = true,
                icon = Icons.Filled.Refresh,
                onClick = { if (!refreshing) state.refreshOfficial() },
            )
        }
    } else {
        Column {
            // With no photo, the whole placeholder starts a fetch when tapped. The clickable is
            // disabled while loading, so repeated taps do not queue extra requests.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(4f / 3f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(c.panelBg)
                    .clickable(enabled = !refreshing) { state.refreshOfficial() },
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 26.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(c.accent.copy(alpha = 0.14f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon circle doubles as the loading indicator, so the empty state
                        // shows progress without an extra badge.
                        if (refreshing) {
                            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp, color = c.accent)
                        } else {
                            Icon(Icons.Filled.CloudDownload, contentDescription = null, tint = c.accent, modifier = Modifier.size(27.dp))
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    // Unsupported overrides the usual empty title. Its hint line below still comes
                    // from statusText, with the generic hint used when that is null.
                    Text(
                        text = if (officialPhotoStatus is OfficialPhotoStatus.Unsupported) "这台车不支持车端照片" else ParkingPhotoSourceRules.emptyTitle(ParkingPhotoSource.OFFICIAL),
                        color = c.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = statusText ?: ParkingPhotoSourceRules.emptyHint(ParkingPhotoSource.OFFICIAL),
                        // 有状态文案时用强调色，默认提示用灰色
                        color = if (statusText != null) c.accent else c.textSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 17.sp,
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // When the car reports Unsupported, two equal-width buttons appear side by side:
            // switch to the phone source, or ask the vehicle side again.
            if (officialPhotoStatus is OfficialPhotoStatus.Unsupported) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    PageAction(
                        text = "改用手机拍照",
                        highlighted = true,
                        modifier = Modifier.weight(1f),
                        onClick = { state.useSource(ParkingPhotoSource.PHONE) },
                    )
                    PageAction(
                        text = "再试一次",
                        highlighted = false,
                        icon = Icons.Filled.Refresh,
                        modifier = Modifier.weight(1f),
                        onClick = { state.refreshOfficial() },
                    )
                }
            } else {
                // In every other status a single refresh button is shown, guarded the same way as
                // in the photo layout.
                PageAction(
                    text = if (refreshing) "获取中…" else "重新获取",
                    highlighted = true,
                    icon = Icons.Filled.Refresh,
                    onClick = { if (!refreshing) state.refreshOfficial() },
                )
            }
        }
    }
}

/**
 * Placeholder for the phone source when no photo is saved. The card and the button below both call
 * the same onCapture, so either one starts a capture.
 */
@Composable
private fun EmptyPhoto(onCapture: () -> Unit) {
    val c = LocalAppColors.current
    Column {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .clip(RoundedCornerShape(20.dp))
                .background(c.panelBg)
                .clickable(onClick = onCapture),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(CircleShape)
                        .background(c.accent.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Unlike the vehicle placeholder, this icon never turns into a spinner,
                    // because capturing has no loading state here.
                    Icon(Icons.Filled.PhotoCamera, contentDescription = null, tint = c.accent, modifier = Modifier.size(27.dp))
                }
                Spacer(Modifier.height(14.dp))
                Text("还没有车位照片", color = c.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Text(
                    "停车后随手拍一张，回来一眼认出是哪一格",
                    color = c.textSecondary,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 17.sp,
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        PageAction(text = "拍一张停车位照片", highlighted = true, onClick = onCapture)
    }
}

/**
 * Shows the saved phone photo in a fixed 4:3 card cropped to fill. The caption comes from
 * ParkingPhotoRules.takenAt, evaluated against the time at composition, and falls back to a fixed
 * text when that returns null.
 */
@Composable
private fun TakenPhoto(state: ParkingPhotoState, onPreview: () -> Unit) {
    val c = LocalAppColors.current
    val phoneAt = ParkingPhotoRules.takenAt(
        hasPhoto = state.hasPhoto,
        savedAt = state.savedAt,
        now = System.currentTimeMillis(),
    )
    Column {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .clip(RoundedCornerShape(20.dp))
                .background(c.chipBg)
                .clickable(onClick = onPreview),
            contentAlignment = Alignment.TopStart,
        ) {
            // A null bitmap with a saved photo shows a prompt to retake instead of an empty box;
            // the card stays clickable either way.
            val bmp = state.thumb
            if (bmp != null) {
                val image = remember(bmp) { bmp.asImageBitmap() }
                Image(
                    bitmap = image,
                    contentDescription = "停车位照片，点击放大",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Text(
                    "照片读取失败，重拍一张",
                    modifier = Modifier.align(Alignment.Center),
                    color = c.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = phoneAt ?: "车位已拍照",
                color = c.accent,
                fontSize = 12.sp,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            Text("点图放大看编号", color = c.textSecondary, fontSize = 11.5.sp, maxLines = 1)
        }
        Spacer(Modifier.height(14.dp))
        // Both buttons get weight(1f), so they split the row evenly after the 10dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PageAction(text = "重拍", highlighted = true, modifier = Modifier.weight(1f), onClick = { state.capture() })
            PageAction(text = "删除", highlighted = false, modifier = Modifier.weight(1f), onClick = { state.remove() })
        }
    }
}

/**
 * Shared full-width 48dp button. highlighted picks the tinted background and accent text and is
 * the only case that draws the icon. For example, the "再试一次" button passes a Refresh icon but is
 * not highlighted, so no icon appears, while highlighted buttons that pass no icon show the
 * default camera icon.
 */
@Composable
private fun PageAction(
    text: String,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Filled.PhotoCamera,
    onClick: () -> Unit,
) {
    val c = LocalAppColors.current
    // The caller's modifier comes first, so inside a Row a weight(1f) sets the share and
    // fillMaxWidth then fills that share; without a weight the button spans the full width of its
    // parent.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (highlighted) c.accent.copy(alpha = 0.18f) else c.chipBg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (highlighted) {
                Icon(icon, contentDescription = null, tint = c.accent, modifier = Modifier.size(17.dp))
                Spacer(Modifier.width(7.dp))
            }
            Text(
                text,
                color = if (highlighted) c.accent else c.textSecondary,
                fontSize = 14.5.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}
