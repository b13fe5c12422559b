/*
 * Draws the app update UI in Compose: a full-screen dialog and a compact bar that shows the same
 * download state. The dialog shows the version, release notes that can collapse, a hint row that
 * copies a group number, optional download progress or an error, and the action buttons. Neither
 * composable holds download state. The caller passes isDownloading, progress and error, and gets
 * each user choice back through a callback, so hiding, minimizing or reopening happens outside
 * this code. Release notes pass through plainNotes before display. The collapsed notes text
 * reports whether it was cut off, and that flag decides whether the expand and collapse controls
 * exist at all.
 */
package com.garvibex.app.ui

import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.AppUpdateInfo
import com.garvibex.app.R

/** 更新说明折叠态最多显示的行数。 */
private const val NOTES_COLLAPSED_LINES = 3

/** 更新弹层：版本 + 更新说明 + QQ 群引导 + 下载 / GitHub / 稍后 / 不再提醒。 */
@Composable
fun UpdateDialog(
    info: AppUpdateInfo,
    currentVersion: String,
    onOpenDownload: () -> Unit,
    onOpenGithub: () -> Unit,
    onDismiss: () -> Unit,
    /** 不再提醒此版本。 */
    onNeverAgain: () -> Unit,
    onMinimize: () -> Unit = {},
    isDownloading: Boolean = false,
    progress: Float? = null,
    error: String? = null,
) {
    // Theme colors come from the composition local, so this dialog picks up whatever palette the
    // surrounding screen provides.
    val colors = LocalAppColors.current
    // Whether the notes card is expanded; it is held by remember, so it starts collapsed again
    // each time the dialog re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    // Set only from the collapsed layout of the notes text and starts false, so no toggle appears
    // until the first layout reports cut-off text; it is not updated while expanded because the
    // expanded layout never overflows and would otherwise remove the collapse control.
    var hasOverflow by remember { mutableStateOf(false) }
    // The scrim fills the whole screen, and a tap anywhere outside the card calls onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.56f))
            // 半透明遮罩，点击关闭弹层。
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The card takes 84% of the scrim width and is centred by the Box's contentAlignment.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.84f)
                .clickable(onClick = {}), // 吃事件，不透到遮罩。
            shape = RoundedCornerShape(20.dp),
            color = colors.dialogBg, // 弹层用纯色底。
            shadowElevation = 20.dp,
        ) {
            // Sections stack in a fixed order: header, summary text, optional notes card, group
            // hint, optional progress or error block, then two rows of buttons.
            Column(modifier = Modifier.padding(22.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The icon is decorative, so contentDescription is null and accessibility
                    // services read only the title text.
                    Icon(
                        painter = painterResource(R.drawable.ic_system_update),
                        contentDescription = null,
                        modifier = Modifier.padding(end = 10.dp).size(22.dp),
                        tint = colors.accent,
                    )
                    Text(
                        text = "发现新版本 v${info.version}",
                        color = colors.textPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The weighted spacer takes the width left after the icon and title are
                    // measured, which pushes the minimize button to the right edge.
                    Spacer(Modifier.weight(1f))
                    // 最小化按钮。
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(colors.chipBg)
                            .clickable(onClick = onMinimize),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A dash glyph stands in for a minimize icon; onMinimize defaults to an
                        // empty lambda, so callers that don't pass one get a button that does
                        // nothing.
                        Text(
                            text = "—",
                            color = colors.textSecondary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // The summary line combines the caller's currentVersion with a fixed text, while
                // the title above uses info.version, so both version strings appear once each.
                Text(
                    text = "当前版本 v$currentVersion。已有新版本发布，前往 GitHub 下载最新安装包可体验新功能与问题修复。",
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                // The card and its top spacer are skipped when the raw notes are empty or
                // whitespace only.
                if (info.notes.isNotBlank()) {
                    Spacer(Modifier.height(14.dp))
                    // 折叠态整张卡片可点开；展开态点标题行收起。
                    // 折叠态卡片 maxLines=3 严格裁切，不会把按钮推到屏幕外。
                    val scrollState = rememberScrollState()
                    // The whole card is clickable only when it is collapsed and its text is cut
                    // off; once expanded it is not, so taps or drags in the scrolling body never
                    // collapse it by accident.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(colors.chipBg)
                            .then(
                                if (hasOverflow && !expanded) Modifier.clickable { expanded = true }
                                else Modifier,
                            )
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    ) {
                        // The header row becomes the collapse target only when it is expanded,
                        // which matches the hint text that switches between expand and collapse.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(
                                    if (hasOverflow && expanded) Modifier.clickable { expanded = false }
                                    else Modifier,
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = "更新说明",
                                color = colors.textPrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            // Short notes that fit in three lines never set hasOverflow, so they
                            // show only the title, with no toggle text or chevron.
                            if (hasOverflow) {
                                Spacer(Modifier.weight(1f))
                                Text(
                                    text = if (expanded) "收起" else "展开",
                                    color = colors.textSecondary,
                                    fontSize = 11.sp,
                                )
                                Spacer(Modifier.width(4.dp))
                                // The chevron turns 180 degrees when expanded so that it points
                                // up.
                                Icon(
                                    imageVector = Icons.Filled.ExpandMore,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(16.dp)
                                        .rotate(if (expanded) 180f else 0f),
                                    tint = colors.textSecondary,
                                )
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // plainNotes removes heading hashes, bold and inline-code markers, turns
                        // list bullets into a middle dot, folds three or more newlines into one
                        // blank line, then trims; for example "## Fixes\n- **crash** fixed"
                        // becomes "Fixes\n· crash fixed".
                        val summary = plainNotes(info.notes)
                        // With five lines of notes, the collapsed layout shows three lines ending
                        // in an ellipsis and reports visual overflow, so the toggle appears; with
                        // two lines it reports none and the card stays static.
                        Text(
                            text = summary,
                            // 展开后正文可内部滚动（上限 150dp）；折叠态严格裁到 3 行不动滚轮。
                            modifier = if (expanded) {
                                // When expanded, the height is capped at NOTES_EXPANDED_MAX_HEIGHT
                                // and longer text scrolls inside the card; scrollState is
                                // remembered outside this branch, so the same object persists
                                // across toggles.
                                Modifier.heightIn(max = NOTES_EXPANDED_MAX_HEIGHT)
                                    .verticalScroll(scrollState)
                            } else {
                                // When collapsed, there is no height cap or scroll, because
                                // maxLines with Ellipsis already bounds the height to three lines.
                                Modifier
                            },
                            color = colors.textSecondary,
                            fontSize = 11.sp,
                            lineHeight = 17.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = if (expanded) Int.MAX_VALUE else NOTES_COLLAPSED_LINES,
                            // 仅折叠态更新溢出状态。
                            onTextLayout = { result ->
                                if (!expanded) hasOverflow = result.hasVisualOverflow
                            },
                        )
                    }
                }
                Spacer(Modifier.height(22.dp))
                // 说明小字：点击复制 QQ 群号。
                val clipboardManager = LocalClipboardManager.current
                // The context is read here only so the tap handler below can show a Toast.
                val context = LocalContext.current
                // A tap anywhere in the row puts the group number on the clipboard and shows a
                // short Toast; the number appears as three separate literals (clipboard text,
                // toast text, styled text below), so any change must update all three.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable {
                            clipboardManager.setText(AnnotatedString("100200300"))
                            Toast.makeText(
                                context,
                                "已复制群号 100200300",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Info 图标下移 1dp，与首行文字对齐。
                    Icon(
                        imageVector = Icons.Filled.Info,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(top = 1.dp)
                            .size(13.dp),
                        tint = colors.textSecondary.copy(alpha = 0.85f),
                    )
                    Spacer(Modifier.width(6.dp))
                    // 群号用主题 accent 高亮。
                    Text(
                        text = buildAnnotatedString {
                            // The hint is built in three appends so that only the middle number
                            // gets accent colour and medium weight; the other parts inherit
                            // textSecondary from the Text's color.
                            append("更新包走 GitHub 官方通道。下载缓慢或无法下载时，请切换网络重试，或加 QQ 群 ")
                            withStyle(SpanStyle(color = colors.accent, fontWeight = FontWeight.Medium)) {
                                append("100200300")
                            }
                            append(" 在群内下载（点此复制群号）。")
                        },
                        color = colors.textSecondary,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                    )
                }
                Spacer(Modifier.height(12.dp))
                // 仅下载进行中或失败时显示。
                if (isDownloading || error != null) {
                    // The progress bar and label appear only while downloading; the error text
                    // below is checked on its own, so both can show at once if the caller sets
                    // both.
                    if (isDownloading) {
                        // 进度条：轨道 + 主色进度；progress=null 时进度为空。
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(4.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(colors.chipBg),
                            contentAlignment = androidx.compose.ui.Alignment.TopStart,
                        ) {
                            // The fill fraction treats null as 0 and clamps to the range 0 to 1;
                            // 0.42 fills 42% of the track, 1.3 becomes 1 and -0.1 becomes 0.
                            val width = (progress ?: 0f).coerceIn(0f, 1f)
                            // At zero no fill box is composed, so only the chipBg track is
                            // visible.
                            if (width > 0f) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth(width)
                                        .height(4.dp)
                                        .clip(RoundedCornerShape(2.dp))
                                        .background(colors.accent),
                                )
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // The percentage comes from toInt, which truncates, so 0.427 shows 42% and
                        // 0.999 shows 99%; a null progress shows the text with an ellipsis and no
                        // number.
                        Text(
                            text = if (progress != null) "正在下载安装包 ${(progress * 100).toInt()}%" else "正在下载安装包…",
                            color = colors.textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    // Error text uses a fixed red rather than a theme color, so it looks the same
                    // in every palette.
                    if (error != null) {
                        Text(
                            text = error,
                            color = Color(0xFFD32F2F),
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                }
                // 主操作：去下载，与 GitHub 按钮等分同宽；下载进行中按钮降透明并禁点。
                Row {
                    // The primary button shares the row equally with the GitHub button by weight;
                    // while downloading, it is dimmed to 0.55 alpha and its clickable is disabled,
                    // so onOpenDownload cannot fire during a download.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (isDownloading) colors.accent.copy(alpha = 0.55f) else colors.accent)
                            .clickable(enabled = !isDownloading, onClick = onOpenDownload),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Downloading takes precedence over error in the label; an error with no
                        // active download shows the retry label; otherwise the plain download
                        // label shows.
                        Text(
                            text = when {
                                isDownloading -> "下载中"
                                error != null -> "重新下载"
                                else -> "去下载"
                            },
                            color = Color.White,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // The GitHub button stays enabled in every state, including during a download.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(colors.chipBg)
                            .clickable(onClick = onOpenGithub),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "GitHub",
                            color = colors.textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row {
                    // The label below switches on the same isDownloading test as the click
                    // handler, so the text and the action always match.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(colors.chipBg)
                            // 下载中点「后台下载」最小化弹层；闲置点「稍后」关闭弹层。
                            .clickable(onClick = if (isDownloading) onMinimize else onDismiss),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = if (isDownloading) "后台下载" else "稍后",
                            color = colors.textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // This button has no background, so it reads as a text link; it only calls
                    // onNeverAgain, and whether the dialog then closes is up to the caller.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .clickable(onClick = onNeverAgain),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "不再提醒此版本",
                            color = colors.textSecondary,
                            fontSize = 14.sp,
                        )
                    }
                }
            }
        }
    }
}

/** 更新小浮窗：进度圆环 + 状态文字 + 「展开」。*/
@Composable
fun UpdateMiniBar(
    version: String,
    isDownloading: Boolean,
    progress: Float?,
    error: String?,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalAppColors.current
    val shape = RoundedCornerShape(16.dp)
    // The caller's modifier is applied first, so its placement and padding sit outside the clip,
    // background and border; a tap anywhere on the bar calls onExpand.
    Row(
        modifier = modifier
            .clip(shape)
            .background(colors.panelBg)
            .border(1.dp, colors.border, shape)
            .clickable(onClick = onExpand)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 进度圆环。
        Box(modifier = Modifier.size(22.dp), contentAlignment = Alignment.Center) {
            // The canvas fills the 22dp box, and both arcs share its bounds.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Both arcs are inset by half the stroke on every side so the stroke stays inside
                // the canvas; with 22dp and a 2.5dp stroke, the arc bounds are a 19.5dp square
                // offset by 1.25dp.
                val strokePx = 2.5.dp.toPx()
                // 底轨：chipBg 整圈。
                drawArc(
                    color = colors.chipBg,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = Offset(strokePx / 2, strokePx / 2),
                    size = Size(
                        size.width - strokePx,
                        size.height - strokePx,
                    ),
                    style = Stroke(width = strokePx),
                )
                // 前景弧：有进度百分比就按比例画，没有就画 1/4；闲置时画整圈。
                // 出错时不画前景弧。
                val sweep = when {
                    // An error gives zero sweep, so only the grey track remains.
                    error != null -> 0f
                    // A null progress draws a fixed quarter ring, and the clamp keeps any real
                    // progress visible: 0 gives 7.2 degrees, 0.5 gives 180 and 1.5 gives 360.
                    isDownloading -> (progress ?: 0.25f).coerceIn(0.02f, 1f) * 360f
                    else -> 360f
                }
                // Skipping drawArc at zero sweep leaves the error state with only the track.
                if (sweep > 0f) {
                    // A start angle of -90 degrees puts the arc's origin at twelve o'clock, and
                    // the arc grows clockwise; the round cap softens both ends.
                    drawArc(
                        color = if (error != null) Color(0xFFD32F2F) else colors.accent,
                        startAngle = -90f,
                        sweepAngle = sweep,
                        useCenter = false,
                        topLeft = Offset(strokePx / 2, strokePx / 2),
                        size = Size(
                            size.width - strokePx,
                            size.height - strokePx,
                        ),
                        style = Stroke(width = strokePx, cap = StrokeCap.Round),
                    )
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        Column {
            // Unlike the dialog's primary button, the error case is checked first here, so if both
            // flags are set the title reports failure while the second line below still shows
            // progress.
            Text(
                text = when {
                    error != null -> "更新下载失败"
                    isDownloading -> "正在下载 v$version"
                    else -> "新版本 v$version 可更新"
                },
                color = colors.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            // 闲置时无第二行。
            if (isDownloading) {
                // The percentage is truncated the same way as in the dialog; a null progress shows
                // the indeterminate text instead.
                Text(
                    text = if (progress != null) "${(progress * 100).toInt()}%" else "下载中…",
                    color = colors.textSecondary,
                    fontSize = 10.sp,
                )
            } else if (error != null) {
                // The retry hint appears only when there is an error and no active download; the
                // retry itself happens after the tap on the bar expands the dialog through
                // onExpand.
                Text(
                    text = "点开重试",
                    color = colors.textSecondary,
                    fontSize = 10.sp,
                )
            }
        }
        // 右侧「展开」提示。
        Spacer(Modifier.width(12.dp))
        // This label is fixed text, and the tap target is the whole bar, not this Text.
        Text(
            text = "展开",
            color = colors.accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** Markdown → 简洁纯文本。 */
private fun plainNotes(raw: String): String = raw
    .replace("""^#{1,6}\s*""".toRegex(setOf(RegexOption.MULTILINE)), "")
    .replace("""\*\*([^*\n]+)\*\*""".toRegex(), "$1")
    .replace("""`([^`\n]+)`""".toRegex(), "$1")
    // 列表符号统一转为「·」。
    .replace("""^\s*[-*+]\s+""".toRegex(setOf(RegexOption.MULTILINE)), "\u00b7 ")
    .replace("""\n{3,}""".toRegex(), "\n\n")
    .trim()

/** 展开态正文的最大高度：超过走内部滚动，弹层整体不溢出屏幕。 */
private val NOTES_EXPANDED_MAX_HEIGHT = 150.dp
