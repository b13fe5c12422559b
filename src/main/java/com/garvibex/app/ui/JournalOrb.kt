/*
 * Renders a floating journal orb and the one-line entry sheet it opens. A tap toggles the sheet. A
 * press held past the long-press threshold starts the VoiceRecorder; releasing or cancelling stops
 * it, sends the samples to BaiduAsr with keys from the runtime, and passes the recognized sentence
 * to commit. commit runs QuickLog.parse, writes any check-in and cost to runtime.journal, and
 * reports through the flash message, which the hint bubble shows for 3.6 s before the rotating
 * hints resume. voicePhase orders the voice flow: only idle may start, only recording may stop,
 * and recognizing blocks both until the reply arrives.
 */
package com.garvibex.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import com.garvibex.app.journal.AsrReply
import com.garvibex.app.journal.BaiduAsr
import com.garvibex.app.journal.CostStats
import com.garvibex.app.journal.QuickLog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A press that stays down this long without an up or cancel counts as a long press and starts
 * recording; anything shorter is a tap.
 */
private const val OrbLongPressMs = 320L
/**
 * Arm length and stroke width are fractions of the orb's half size: with the 60 dp orb, half is 30
 * dp, so each arm is 13.8 dp and the line is 5.4 dp wide.
 */
private const val OrbPlusArm = 0.46f
private const val OrbPlusStroke = 0.18f
/**
 * A plus has 90° symmetry, so turning it 135° looks the same as turning it 45°, which draws an X.
 */
private const val OrbSpinToClose = 135f
private val OrbSize = 60.dp
/**
 * The box is larger than the orb so the recording ripples, which reach the box edge, can be drawn
 * outside the orb's circle.
 */
private val OrbBoxSize = 84.dp
/**
 * Bottom padding for the sheet, so the sheet's content sits above the orb instead of under it.
 */
private val OrbFloatHeight = 98.dp

// 悬浮球：单击展开一句话输入面板，长按录音。提示每 4.2s 轮播。
@Composable
fun JournalOrb(runtime: AppRuntime, modifier: Modifier = Modifier, align: Alignment.Horizontal = Alignment.CenterHorizontally) {
    val palette = LocalAppColors.current
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Controls whether the sheet is shown; startVoice refuses to record while it is true.
    var expanded by remember { mutableStateOf(false) }
    // Prefill for the sheet. It is read only when the sheet is first composed, so it must be set
    // before expanded turns true.
    var inputText by remember { mutableStateOf("") }
    // A one-off status message. A non-null value outranks the rotating hints and clears itself
    // after 3.6 s.
    var flash by remember { mutableStateOf<String?>(null) }
    var hintIndex by remember { mutableIntStateOf(0) }
    var voicePhase by remember { mutableIntStateOf(0) } // 0 idle, 1 recording, 2 recognizing
    // Input level reported by the recorder; it drives the orb's growth while listening and is
    // reset to zero at both start and stop.
    var level by remember { mutableFloatStateOf(0f) }
    // 权限结果只给提示，需要用户再按一次
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        flash = if (granted) "权限已给，按住球再说一次" else "没有麦克风权限，先用打字吧"
    }
    // 录音器自行结束时转给当前的 stopVoice
    val stopHolder = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Built once per composition lifetime. Its end callback goes through stopHolder, so it always
    // reaches the latest stopVoice rather than the one captured at creation.
    val recorder = remember {
        VoiceRecorder({ level = it }, { stopHolder.value?.invoke() })
    }

    // 长按录音、松手识别；录音过短视为误触。
    fun startVoice() {
        // Starts nothing while the sheet is open or a recording or recognition is still in
        // progress.
        if (!expanded && voicePhase == 0) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // A false result leaves voicePhase at 0, so the release that follows finds nothing
                // to stop.
                val started = recorder.start()
                if (!started) {
                    flash = "麦克风被占用，稍后再试"
                } else {
                    level = 0f
                    voicePhase = 1
                }
            } else {
                // Nothing records in this branch. The launcher callback only sets a message, and
                // the user must press again.
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }

    fun stopVoice() {
        if (voicePhase == 1) {
            // Moving to 2 before stopping makes any second stop call a no-op. That covers the
            // recorder ending on its own and the finger lifting for the same recording.
            voicePhase = 2
            val pcm = recorder.stop()
            level = 0f
            // Multiplying before dividing keeps the integer math from truncating. At a sample rate
            // of 16000 the cutoff is 16000 * 30 / 100 = 4800 elements.
            if (pcm.size < recorder.sampleRate * 30 / 100) {
                // 录音太短：当成误触取消
                voicePhase = 0
                flash = "按住球说话，松手就识别"
            } else {
                scope.launch {
                    val keys = runtime.baiduAsrKeys()
                    // A missing key pair is turned into an error reply, so both outcomes flow
                    // through the same handling below.
                    val reply = if (keys == null) AsrReply(error = "没有可用的识别凭据") else BaiduAsr.recognize(pcm, keys.first, keys.second)
                    voicePhase = 0
                    val said = reply.text?.trim().orEmpty()
                    when {
                        // A non-blank recognizer error is shown after the prefix. Otherwise the
                        // user sees a generic ask to repeat.
                        said.isEmpty() -> flash = reply.error?.takeIf { it.isNotBlank() }?.let { "没听清：$it" } ?: "没听清，再说一次"
                        !commit(runtime, { flash = it }, said) -> {
                            // 没认出可记内容也不丢话：转成输入框，用户能补两个字
                            inputText = said
                            expanded = true
                            toast(context, "没太听懂，补两个字就行")
                        }
                    }
                }
            }
        }
    }

    // Refreshed whenever the recorder, scope, runtime or context changes, so the recorder's end
    // callback reaches a stopVoice built from current values.
    stopHolder.value = remember(recorder, scope, runtime, context) { { stopVoice() } }

    // 有提示消息时先显示 3.6s，否则轮播提示
    LaunchedEffect(flash) {
        // The effect restarts on every change to flash. Clearing flash here restarts it into the
        // rotation loop, and setting a new flash cancels that loop.
        if (flash != null) {
            delay(3600)
            flash = null
        } else {
            // The counter only grows. The hint is picked modulo the HINTS size, so with four hints
            // a count of 6 shows hint 2.
            while (true) { delay(4200); hintIndex += 1 }
        }
    }

    val pulse = rememberInfiniteTransition(label = "orbBreath")
    // Breathes between 97.5% and 102.5% over 2.4 s each way. It is multiplied with the listening
    // pop in graphicsLayer.
    val scale by pulse.animateFloat(
        initialValue = 0.975f,
        targetValue = 1.025f,
        animationSpec = infiniteRepeatable(animation = tween(2400, easing = FastOutSlowInEasing), repeatMode = RepeatMode.Reverse),
        label = "breath",
    )
    // 展开时加号转成叉
    val spin by animateFloatAsState(
        targetValue = if (expanded) OrbSpinToClose else 0f,
        animationSpec = tween(260, easing = FastOutSlowInEasing),
        label = "orbSpin",
    )
    // 录音时外圈波纹的相位
    val wavePhase by pulse.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1500, easing = LinearEasing)),
        label = "orbWave",
    )
    val listening = voicePhase == 1
    // Phase 2 means the recording has stopped and recognition is in flight.
    val focused = voicePhase == 2
    // 暗色主题下强调色提亮；录音时底色偏向强调色
    val accent = if (palette.isDark) lerpColor(palette.accent, Color.White, 0.24f) else palette.accent
    val restBg = palette.panelBg
    // While listening, the background moves 16% of the way from the panel color to the accent,
    // animated over 220 ms.
    val accentBg = if (listening) lerpColor(restBg, accent, 0.16f) else restBg
    val orbBg by animateColorAsState(targetValue = accentBg, animationSpec = tween(220), label = "orbBg")

    // Priority order: listening, then recognizing, then a flash message, then the rotating hint.
    val hint = when {
        listening -> "在听…松手就识别"
        focused -> "正在识别…"
        // flash is read through a state delegate, which blocks a smart cast, so the non-null
        // assertion follows the explicit null check above.
        flash != null -> flash!!
        else -> QuickLog.HINTS[hintIndex % QuickLog.HINTS.size]
    }

    // The orb column sits above the sheet in z-order, so the orb stays tappable and can close the
    // sheet.
    Column(modifier = modifier.zIndex(2f).then(if (expanded) Modifier.imePadding() else Modifier), verticalArrangement = Arrangement.Top, horizontalAlignment = align) {
        if (!expanded) {
            // The bubble is highlighted whenever it shows something other than a rotating hint.
            OrbHint(hint, active = flash != null || listening || focused)
            Spacer(Modifier.height(10.dp))
        }
        // 单击开合输入面板，长按录音
        Box(
            modifier = Modifier
                .size(OrbBoxSize)
                .graphicsLayer {
                    // 录音时球随音量放大
                    val pop = if (listening) 1f + level * 0.18f else 1f
                    // If level is 0.5, pop is 1.09, so at the top of a breath the orb renders at
                    // 1.025 * 1.09 ≈ 1.117.
                    scaleX = scale * pop
                    scaleY = scale * pop
                }
                .pointerInput(Unit) {
                    // 长按起录、松手识别；手势被取消也结束录音
                    awaitEachGesture {
                        // Accepts downs that are already consumed, so a gesture starts even if
                        // another handler saw the down first.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        var release: PointerInputChange? = null
                        var recording = false
                        // If an up or cancel arrives within the threshold, held is non-null and
                        // release records it, null for a cancel. A timeout gives null and means a
                        // long press.
                        val held = withTimeoutOrNull(OrbLongPressMs) {
                            release = waitForUpOrCancellation()
                        }
                        // The down is consumed and haptic feedback fires only after a hold is
                        // confirmed, so a quick tap gives no vibration.
                        if (held == null) {
                            down.consume()
                            recording = true
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            // recording is set even if startVoice declines; the later stopVoice
                            // call then does nothing because voicePhase was never 1.
                            startVoice()
                            release = waitForUpOrCancellation()
                        }
                        val up = release
                        // A null release means the gesture was cancelled. A cancelled tap does
                        // nothing, but a cancelled recording still stops. A tap drops the text
                        // that an unheard recording left, so the sheet opens blank.
                        if (up != null) {
                            up.consume()
                            // Opening the sheet from a tap clears any prefill left by an earlier
                            // unparsed recognition.
                            if (recording) stopVoice() else { inputText = ""; expanded = !expanded }
                        } else if (recording) {
                            stopVoice()
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // 录音时外圈扩散的波纹
            Canvas(modifier = Modifier.fillMaxSize()) {
                if (!listening) return@Canvas
                for (m in 0 until 3) {
                    // Three rings spaced a third of a cycle apart. At wavePhase 0.5 the third ring
                    // has phase (0.5 + 0.66) % 1 = 0.16, alpha 0.252, and radius 0.748 of half the
                    // box.
                    val phase = (wavePhase + m * 0.33f) % 1f
                    val alpha = (1f - phase) * 0.30f
                    // The radius grows from 70% to 100% of half the 84 dp box, about 29.4 to 42
                    // dp, while the alpha fades from 0.30 to 0.
                    val waveR = (size.minDimension / 2) * (0.7f + phase * 0.3f)
                    drawCircle(color = palette.accent.copy(alpha = alpha), radius = waveR, center = center, style = Stroke(width = 1.4.dp.toPx()))
                }
            }
            // Shadow, clip, background and border all use the circle shape, so the outline matches
            // the clipped fill.
            Box(
                modifier = Modifier
                    .size(OrbSize)
                    .shadow(8.dp, CircleShape, ambientColor = Color.Black.copy(alpha = 0.08f), spotColor = Color.Black.copy(alpha = 0.1f))
                    .clip(CircleShape)
                    .background(orbBg)
                    .border(1.dp, palette.border, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // 加号，展开时旋转成叉
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val half = size.minDimension / 2
                    val arm = half * OrbPlusArm
                    val lineW = half * OrbPlusStroke
                    // Both lines rotate about the canvas center, so the plus turns in place.
                    rotate(spin) {
                        drawLine(accent, Offset(center.x - arm, center.y), Offset(center.x + arm, center.y), strokeWidth = lineW, cap = StrokeCap.Round)
                        drawLine(accent, Offset(center.x, center.y - arm), Offset(center.x, center.y + arm), strokeWidth = lineW, cap = StrokeCap.Round)
                    }
                }
            }
        }
    }
    // A successful commit closes the sheet, and its summary shows in the hint bubble once the orb
    // column reappears. A failed parse keeps the sheet open and shows a toast.
    if (expanded) QuickLogSheet(prefill = inputText, onClose = { expanded = false }, onCommit = { line -> if (commit(runtime, { flash = it }, line)) expanded = false else toast(context, "没听懂：说个金额，或者说出城市名") }, modifier = Modifier.zIndex(1f))
}

/**
 * Returns false only when QuickLog.parse finds nothing. Any parsed result returns true after both
 * parts are written and one joined summary is reported.
 */
private fun commit(runtime: AppRuntime, report: (String) -> Unit, line: String): Boolean {
    val parsed = QuickLog.parse(line) ?: return false
    // 一句话可以同时包含打卡和记账
    val note = mutableListOf<String>()
    // journal.checkin returns whether this is a new check-in. Both outcomes are reported, so a
    // repeat city is still named.
    parsed.checkin?.let { ci ->
        if (runtime.journal.checkin(ci.city, ci.date)) note.add("${ci.city.name}打卡") else note.add("${ci.city.name}之前打过卡")
    }
    // The cost is always added, even when the same sentence also produced a check-in.
    parsed.cost?.let { ci ->
        runtime.journal.addCost(ci.category, ci.amount, ci.date, ci.note)
        note.add("${ci.category.label} ¥${CostStats.money(ci.amount)}")
    }
    // Parts are joined with a middle dot, so a sentence with both parts reports the check-in
    // first, then the category and amount.
    report("已记：${note.joinToString(" · ")}")
    return true
}

/**
 * Blends each channel linearly, alpha included. Moving red from 0.2 toward 1.0 with fraction 0.24
 * gives 0.2 + 0.8 * 0.24 = 0.392.
 */
fun lerpColor(start: Color, stop: Color, fraction: Float): Color {
    // Out-of-range fractions are clamped, so 1.5 returns stop and -1 returns start.
    val t = fraction.coerceIn(0f, 1f)
    return Color(
        start.red + (stop.red - start.red) * t,
        start.green + (stop.green - start.green) * t,
        start.blue + (stop.blue - start.blue) * t,
        start.alpha + (stop.alpha - start.alpha) * t,
    )
}

// 悬浮球上方的提示气泡
@Composable
private fun OrbHint(text: String, active: Boolean) {
    val palette = LocalAppColors.current
    val pill = RoundedCornerShape(14.dp)
    // Keyed on the text and active flag together, so a change in either one crossfades over 320
    // ms.
    Crossfade(targetState = text to active, animationSpec = tween(320), label = "orbHint") { (line, on) ->
        Box(
            modifier = Modifier
                .widthIn(max = 250.dp)
                .clip(pill)
                .background(palette.panelBg)
                .border(1.dp, if (on) palette.accent.copy(alpha = 0.55f) else palette.border, pill)
                .padding(horizontal = 14.dp, vertical = 7.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Kept to one line with an ellipsis inside the 250 dp cap, so a long message cannot
            // change the bubble's height.
            Text(line, fontSize = 11.5.sp, color = if (on) palette.accent else palette.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * A full-screen scrim that closes on tap, holding a bottom panel with an input field, a live
 * preview of what QuickLog.parse recognizes, and a commit button. The button is accented only when
 * the current text parses. It hides the keyboard and clears focus before handing the text to
 * onCommit.
 */
@Composable
private fun QuickLogSheet(prefill: String, onClose: () -> Unit, onCommit: (String) -> Unit, modifier: Modifier = Modifier) {
    val palette = LocalAppColors.current
    val context = LocalContext.current
    // Seeded from prefill once. Later prefill changes are ignored until the sheet is composed
    // again.
    var text by remember { mutableStateOf(prefill) }
    // Re-parsed only when the text changes, and shared by the preview line, the button color and
    // the button's click check.
    val parsed = remember(text) { QuickLog.parse(text) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // 打开后稍等片刻再请求焦点并弹出键盘
    LaunchedEffect(Unit) {
        // The short delay gives the input time to join the layout before focus is requested; the
        // keyboard may be absent, so show is null-safe.
        delay(120)
        focusRequester.requestFocus()
        keyboard?.show()
    }

    // A tap anywhere on the full-size box outside the panel closes the sheet.
    Box(modifier = modifier.fillMaxSize().clickable(onClick = onClose), contentAlignment = Alignment.BottomCenter) {
        // 底部留出悬浮球的高度
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .imePadding()
                .consumeClicks()
                .padding(bottom = OrbFloatHeight)
                .clip(RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp))
                .background(palette.dialogBg)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("记一句", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = palette.textPrimary)
                Spacer(Modifier.width(8.dp))
                Text("说到点上就行", fontSize = 11.sp, color = palette.textSecondary)
                Spacer(Modifier.weight(1f))
                Text("取消", fontSize = 12.sp, color = palette.textSecondary, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClose).padding(horizontal = 8.dp, vertical = 4.dp))
            }
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The Done key commits any non-blank text without checking the parse, so unparsed
                // text reaches onCommit, which then shows a toast.
                JournalInput(
                    value = text,
                    onValueChange = { text = it },
                    placeholder = "今天充电花了 50 / 今天点亮了杭州",
                    modifier = Modifier.weight(1f).focusRequester(focusRequester),
                    imeAction = ImeAction.Done,
                    onDone = { if (text.isNotBlank()) onCommit(text) },
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                text = when {
                    text.isBlank() -> "记账、打卡都能一句话说完，认得出日期和分类"
                    // Blank text gets the general guide. Non-blank text that fails to parse asks
                    // for an amount or a city name.
                    parsed == null -> "还没认出内容：补一个金额，或者说出城市名"
                    else -> "将记录：${parsed.describe()}"
                },
                fontSize = 11.5.sp,
                color = if (parsed != null) palette.accent else palette.textSecondary,
            )
            Spacer(Modifier.height(18.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (parsed != null) palette.accent else palette.chipBg)
                    .clickable {
                        // An unparsed sentence only gets a toast, and the sheet stays open with
                        // the keyboard still shown.
                        if (parsed == null) toast(context, "没听懂：说个金额，或者说出城市名") else {
                            keyboard?.hide()
                            focusManager.clearFocus()
                            onCommit(text)
                        }
                    }
                    .padding(vertical = 15.dp),
                contentAlignment = Alignment.Center,
            ) {
                // 白字只用于强调色底；灰底配次要文字色
                Text("一键记录", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = if (parsed != null) Color.White else palette.textSecondary)
            }
            Spacer(Modifier.height(6.dp))
        }
    }
}
