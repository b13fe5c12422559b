/*
 * Shows a full-screen voice-input dialog that turns one spoken sentence into text. It hands that
 * text to onResult, or sends the user on to typing or cancelling. JournalVoiceSheet keeps the key
 * pair in state: with no keys it shows VoiceSetupContent, and with keys it shows
 * OnlineVoiceContent. That screen records while the orb is held and passes the audio to
 * BaiduAsr.recognize. The setup screen can also switch to VoiceSheetContent, which is driven by
 * VoiceSession callbacks and can fall back to the system recognizer activity. SiriOrb, VoiceButton
 * and hostContext are shared by these screens.
 */
package com.garvibex.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.garvibex.app.journal.BaiduAsr
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

/**
 * Each triple is an x,y offset in units of the orb radius, plus a colour. SiriOrb rotates the
 * offsets by the spin angle, so the blobs circle the centre at about 0.38 to 0.47 of the radius.
 * For example, at spin 0 and radius 100px, the first blob sits 30px left of the centre and 36px
 * above it.
 */
private val BLOBS = listOf(
    Triple(-0.30f, -0.36f, Color(0xFF4C6FFF)),
    Triple(0.34f, -0.26f, Color(0xFF17D6C4)),
    Triple(0.18f, 0.34f, Color(0xFFA24CFF)),
    Triple(-0.34f, 0.16f, Color(0xFFFF5FA2)),
)

/**
 * Switches between key setup and online recording. It keeps the chosen keys across that switch, so
 * the setup screen hands over to the recorder without closing the dialog.
 */
@Composable
fun JournalVoiceSheet(
    baiduKeys: Pair<String, String>?,
    onSaveKeys: (String, String) -> Unit,
    onCancel: () -> Unit,
    onTypeInstead: (String) -> Unit,
    onResult: (String) -> Unit,
) {
    // The remember call has no key, so baiduKeys is read only on first composition. After that,
    // only onKeysReady and onReenterKeys change which screen shows.
    var keys by remember { mutableStateOf(baiduKeys) }
    // usePlatformDefaultWidth = false lets the dimmed backdrop fill the whole screen.
    // decorFitsSystemWindows = false lets it run under the system bars, which is why the inner
    // columns add statusBarsPadding.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The delegated var is copied into a local val so the null check smart-casts and both
        // branches see the same value.
        val current = keys
        if (current == null) {
            // The order in onKeysReady is: store the keys through onSaveKeys, call
            // BaiduAsr.forgetToken, then set keys. Setting keys recomposes this dialog into
            // OnlineVoiceContent.
            VoiceSetupContent(
                onKeysReady = { api, secret ->
                    onSaveKeys(api, secret)
                    BaiduAsr.forgetToken()
                    keys = api to secret
                },
                onCancel = onCancel,
                onTypeInstead = onTypeInstead,
                onResult = onResult,
            )
        } else {
            // onReenterKeys mirrors the setup path. It calls forgetToken and then clears keys,
            // which brings VoiceSetupContent back inside the same dialog.
            OnlineVoiceContent(
                apiKey = current.first,
                secretKey = current.second,
                onReenterKeys = {
                    BaiduAsr.forgetToken()
                    keys = null
                },
                onCancel = onCancel,
                onTypeInstead = onTypeInstead,
                onResult = onResult,
            )
        }
    }
}

/**
 * Runs in two steps. First an explanation with a choice, then a key form. The form only reaches
 * onKeysReady after BaiduAsr.checkCredentials returns null for the entered pair.
 */
@Composable
private fun VoiceSetupContent(
    onKeysReady: (String, String) -> Unit,
    onCancel: () -> Unit,
    onTypeInstead: (String) -> Unit,
    onResult: (String) -> Unit,
) {
    var fillingKeys by remember { mutableStateOf(false) }
    var trySystem by remember { mutableStateOf(false) }
    // The early return skips every remember below. When trySystem goes back to false, the typed
    // keys, verifying flag and problem start fresh, while fillingKeys keeps its value.
    if (trySystem) {
        VoiceSheetContent(onClose = { trySystem = false }, onTypeInstead = onTypeInstead, onResult = onResult)
        return
    }
    // Coroutines launched here are tied to this composition. If the dialog closes mid-check, the
    // credential check is cancelled, and neither verifying nor onKeysReady is touched afterwards.
    val scope = rememberCoroutineScope()
    var apiKey by remember { mutableStateOf("") }
    var secretKey by remember { mutableStateOf("") }
    var verifying by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.88f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .consumeClicks()
                .padding(horizontal = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = if (fillingKeys) "填百度语音 Key" else "语音还没配好",
                color = Color.White,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                if (fillingKeys) {
                    "到百度智能云「语音技术 → 短语音识别」创建应用，" +
                        "把应用列表里的 API Key 与 Secret Key 粘到这里。" +
                        "个人认证送 5 万次，够用很久。"
                } else {
                    "这台手机没有可用的系统语音服务（长按一直报「识别服务没响应」就是它）。" +
                        "填一次百度 Key 就能用：录音还是 App 自己录，只把音频发去转成文字。"
                },
                color = Color.White.copy(alpha = 0.68f),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 21.sp,
            )
            if (fillingKeys) {
                Spacer(Modifier.height(20.dp))
                // Both fields trim on every change, so a pasted key with a trailing space or
                // newline is stored bare. The fields are locked while a check is in flight.
                VoiceField(apiKey, { apiKey = it.trim() }, "API Key", enabled = !verifying)
                Spacer(Modifier.height(10.dp))
                VoiceField(secretKey, { secretKey = it.trim() }, "Secret Key", enabled = !verifying)
                // The error line appears only in form mode. It holds either the blank-field
                // message or the text returned by checkCredentials.
                problem?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        it,
                        color = Color(0xFFFF8A8A),
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                    )
                }
            }
            Spacer(Modifier.height(26.dp))
            if (fillingKeys) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Back is ignored while verifying. This keeps the form on screen until the
                    // pending check resolves and writes its result.
                    VoiceButton("返回", false, onClick = {
                        if (!verifying) {
                            fillingKeys = false
                            problem = null
                        }
                    })
                    // The primary button guards against a second tap while verifying. It rejects
                    // blank keys before any network check and clears the old problem before
                    // launching.
                    VoiceButton(
                        if (verifying) "校验中…" else "校验并开始",
                        true,
                        enabled = !verifying,
                        onClick = {
                            if (verifying) return@VoiceButton
                            if (apiKey.isBlank() || secretKey.isBlank()) {
                                problem = "两个 Key 都要填"
                                return@VoiceButton
                            }
                            verifying = true
                            problem = null
                            scope.launch {
                                // A null result means the pair was accepted. Any other value is
                                // shown as-is as the error text.
                                val error = BaiduAsr.checkCredentials(apiKey, secretKey)
                                // verifying is cleared before the branch so the fields and button
                                // re-enable on failure. On success, the screen is replaced anyway.
                                verifying = false
                                if (error == null) {
                                    onKeysReady(apiKey, secretKey)
                                } else {
                                    problem = error
                                }
                            }
                        },
                    )
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Typing is offered with an empty string because nothing has been said yet on
                    // this screen.
                    VoiceButton("改用打字", false, onClick = { onTypeInstead("") })
                    VoiceButton("填百度 Key", true, onClick = { fillingKeys = true })
                }
                Spacer(Modifier.height(14.dp))
                Text(
                    "也可以点「改用打字」，再用输入法键盘上的麦克风键说话",
                    color = Color.White.copy(alpha = 0.42f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(4.dp))
                // Switches this dialog to VoiceSheetContent. Its close action sets trySystem back
                // to false and returns here.
                Text(
                    text = "仍然试试系统语音",
                    color = Color.White.copy(alpha = 0.42f),
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { trySystem = true }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                )
            }
        }
    }
}

/**
 * Single-line outlined field on a transparent background. The label is a placeholder, so it is
 * visible only while the field is empty.
 */
@Composable
private fun VoiceField(value: String, onValueChange: (String) -> Unit, label: String, enabled: Boolean) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        placeholder = { Text(label, color = Color.White.copy(alpha = 0.38f), fontSize = 14.sp) },
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            disabledTextColor = Color.White.copy(alpha = 0.6f),
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            disabledContainerColor = Color.Transparent,
            cursorColor = Color.White,
            focusedBorderColor = Color.White.copy(alpha = 0.72f),
            unfocusedBorderColor = Color.White.copy(alpha = 0.24f),
            disabledBorderColor = Color.White.copy(alpha = 0.18f),
        ),
    )
}

/**
 * Hold-to-talk recognition. Pressing the orb starts recorder, and releasing it (or hitting the
 * recorder's limit) calls stopAndSend. stopAndSend sends the samples to BaiduAsr.recognize and
 * passes the text to onResult. recording, recognizing and problem decide the texts, the orb level
 * and which buttons appear, with problem taking priority.
 */
@Composable
private fun OnlineVoiceContent(
    apiKey: String,
    secretKey: String,
    onReenterKeys: () -> Unit,
    onCancel: () -> Unit,
    onTypeInstead: (String) -> Unit,
    onResult: (String) -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Used only to reach the window's insets controller. If the context does not unwrap to a
    // ComponentActivity, the status bar is left untouched.
    val activity = context.hostContext() as? ComponentActivity
    val scope = rememberCoroutineScope()
    // Written from the recorder's level callback and read by SiriOrb on each recomposition.
    // stopAndSend resets it to 0 so the orb settles.
    val level = remember { mutableFloatStateOf(0f) }
    var recording by remember { mutableStateOf(false) }
    var recognizing by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    var autoFinish by remember { mutableStateOf(false) }
    // Starts false until the launch effect checks the permission. Until then, a press on the orb
    // asks for permission instead of recording.
    var permissionGranted by remember { mutableStateOf(false) }

    // Remembered once per dialog. onLimitReached only sets a flag, so the actual stop and send
    // happen in the LaunchedEffect below rather than inside the recorder callback.
    val recorder = remember {
        VoiceRecorder(
            onLevel = { level.floatValue = it.toFloat() },
            onLimitReached = { autoFinish = true },
        )
    }
    // Launched coroutines and the gesture block outlive individual recompositions. Reading through
    // these holders makes them call the newest callbacks.
    val onResultLatest = rememberUpdatedState(onResult)
    val onTypeLatest = rememberUpdatedState(onTypeInstead)

    // Ends a recording and sends it, at most once per recording. If the limit already
    // auto-finished, the later finger release finds recording false and returns. The same happens
    // after Cancel.
    fun stopAndSend() {
        if (!recording) return
        recording = false
        val pcm = recorder.stop()
        level.floatValue = 0f
        // Recordings shorter than half of recorder.sampleRate count as silence. With a sampleRate
        // of 16000, anything under 8000 elements is rejected before any request is made.
        if (pcm.size < recorder.sampleRate / 2) {
            problem = "没录到声音，再说一次吧"
            return
        }
        // Set before the launch so presses on the orb are ignored and the status reads 正在识别 while
        // the request runs.
        recognizing = true
        scope.launch {
            val outcome = BaiduAsr.recognize(pcm, apiKey, secretKey)
            // Cleared before the outcome is inspected, so the error screen or the result callback
            // sees a settled state.
            recognizing = false
            val text = outcome.text
            if (text != null) {
                onResultLatest.value(text)
            } else {
                // An outcome with neither text nor error still ends on the retry screen, using the
                // generic message.
                problem = outcome.error ?: "识别失败，再说一次吧"
            }
        }
    }

    // Clears any old problem first. recording mirrors whether the recorder actually started, and
    // the gesture reads it to decide whether to wait for release.
    fun startRecording() {
        problem = null
        val started = recorder.start()
        recording = started
        if (!started) {
            problem = "录音启动失败，检查麦克风权限或有没有别的应用在占用"
        }
    }

    // Used both at startup and when the orb is pressed without permission. A denial turns into a
    // problem, so the typing and retry buttons appear.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        permissionGranted = granted
        if (!granted) problem = "没有麦克风权限，先用打字吧"
    }

    // Stops the recorder when the dialog leaves composition, so closing mid-press does not leave
    // the microphone capturing.
    DisposableEffect(Unit) { onDispose { recorder.stop() } }
    // Forces light status-bar icons over the dark backdrop. The previous appearance is restored on
    // dispose, and only if one could be read.
    DisposableEffect(Unit) {
        val controller = activity?.window?.let { WindowCompat.getInsetsController(it, view) }
        val wasLight = controller?.isAppearanceLightStatusBars
        controller?.isAppearanceLightStatusBars = false
        onDispose {
            if (wasLight != null) controller?.isAppearanceLightStatusBars = wasLight
        }
    }
    // Checks the permission once on entry. It only asks if the permission is missing, and the
    // answer arrives in permissionLauncher's callback.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        permissionGranted = granted
        if (!granted) permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
    // onLimitReached only flips autoFinish, and the stop runs here from the effect. Resetting it to
    // false first lets the next limit trigger again.
    LaunchedEffect(autoFinish) {
        if (autoFinish) {
            autoFinish = false
            stopAndSend()
        }
    }

    // problem wins over the other flags. For example, a failed recognition shows 没听清 even though
    // recording and recognizing are both false by then.
    val statusText = when {
        problem != null -> "没听清"
        recognizing -> "正在识别"
        recording -> "我在听，松手结束"
        else -> "按住说话"
    }
    // The error message itself replaces the hint. Otherwise the hint follows the same
    // recognizing-then-recording priority as statusText.
    val hintText = problem ?: when {
        recognizing -> "正在把语音转成文字…"
        recording -> "松手就结束，说一句就行"
        else -> "按住下面的球说一句，比如「今天充电花了 50」"
    }

    // A tap on the dimmed backdrop cancels the whole dialog. The content column sits on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.82f))
            .clickable(onClick = onCancel),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .consumeClicks()
                .padding(horizontal = 34.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                statusText,
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(30.dp))
            // During recognition the orb is held at a fixed 0.14 instead of following microphone
            // level. This gives it a steady slightly enlarged look while waiting.
            SiriOrb(
                level = if (recognizing) 0.14f else level.floatValue,
                modifier = Modifier
                    .size(176.dp)
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            // requireUnconsumed = false lets the press register even if another
                            // handler already consumed the down event.
                            val down = awaitFirstDown(requireUnconsumed = false)
                            down.consume()
                            // Presses while a request is in flight are swallowed. They neither
                            // start a new recording nor affect the pending one.
                            if (recognizing) return@awaitEachGesture
                            if (!permissionGranted) {
                                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                return@awaitEachGesture
                            }
                            startRecording()
                            // If the recorder failed to start, problem is already set and there is
                            // no recording to end, so the release is not awaited.
                            if (!recording) return@awaitEachGesture
                            // Returns on release, and also when the pointer is cancelled or leaves
                            // the orb. Both cases go on to stopAndSend, so sliding off the orb
                            // sends what was recorded.
                            waitForUpOrCancellation()
                            stopAndSend()
                        }
                    },
            )
            Spacer(Modifier.height(30.dp))
            Text(
                hintText,
                color = when {
                    problem != null -> Color.White.copy(alpha = 0.62f)
                    else -> Color.White
                },
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
                maxLines = 3,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 46.dp),
            )
            Spacer(Modifier.height(34.dp))
            // Three layouts: typing plus retry after a problem, a plain cancel while recognizing,
            // and otherwise a cancel that stops the recorder first.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                when {
                    problem != null -> {
                        VoiceButton("改用打字", false, onClick = { onTypeLatest.value(problem.orEmpty()) })
                        // Retry only clears problem. The next press on the orb starts a fresh
                        // recording.
                        VoiceButton("再试一次", true, onClick = { problem = null })
                    }
                    recognizing -> {
                        VoiceButton("取消", false, onClick = onCancel)
                    }
                    else -> {
                        // Stopping the recorder and clearing recording before onCancel means a
                        // finger release still pending in the gesture block finds recording false
                        // and sends nothing.
                        VoiceButton("取消", false, onClick = {
                            recorder.stop()
                            recording = false
                            onCancel()
                        })
                    }
                }
            }
            // Re-entering keys is offered only after a problem, because rejected keys show up here
            // as a recognition error.
            if (problem != null) {
                Spacer(Modifier.height(14.dp))
                Text(
                    text = "重新填 Key",
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClick = onReenterKeys)
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                )
            }
        }
    }
}

/**
 * Recognition driven by VoiceSession callbacks. It starts by itself when the microphone permission
 * is held and session.available is true; otherwise it goes to typing. Partial text streams into
 * the display, a failure switches the buttons to typing and retry, and after a failure the system
 * recognizer activity can be launched instead.
 */
@Composable
private fun VoiceSheetContent(
    onClose: () -> Unit,
    onTypeInstead: (String) -> Unit,
    onResult: (String) -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val activity = context.hostContext() as? ComponentActivity
    var partialText by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var listening by remember { mutableStateOf(false) }
    // Starts true so the status reads 正在准备 until onListening(true) reports that the session is
    // actually listening.
    var starting by remember { mutableStateOf(true) }
    val level = remember { mutableFloatStateOf(0f) }

    val onResultLatest = rememberUpdatedState(onResult)
    val onTypeLatest = rememberUpdatedState(onTypeInstead)
    // Remembered once. Each callback writes the state above, and onFail resets listening, starting
    // and level together so the screen drops straight into its error layout.
    val session = remember {
        VoiceSession(
            context = context,
            onPreparing = { starting = true },
            onPartial = { partialText = it },
            onLevel = { level.floatValue = it.toFloat() },
            onResult = { onResultLatest.value(it) },
            onFail = {
                listening = false
                starting = false
                level.floatValue = 0f
                error = it
            },
            onListening = { on ->
                listening = on
                if (on) starting = false
            },
        )
    }
    // Releases the session when the dialog or this screen leaves composition, including when
    // trySystem is switched off.
    DisposableEffect(Unit) { onDispose { session.release() } }
    DisposableEffect(Unit) {
        val controller = activity?.window?.let { WindowCompat.getInsetsController(it, view) }
        val wasLight = controller?.isAppearanceLightStatusBars
        controller?.isAppearanceLightStatusBars = false
        onDispose {
            if (wasLight != null) controller?.isAppearanceLightStatusBars = wasLight
        }
    }

    // A grant clears any error and starts the session at once. A denial skips to typing with a
    // message.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            error = null
            session.start()
        } else {
            onTypeLatest.value("没有麦克风权限，先用打字吧")
        }
    }
    // Accepts the system recognizer's first candidate only when the activity returned RESULT_OK
    // with non-blank text. Anything else becomes an error on this screen.
    val systemLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val text = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
        if (result.resultCode == Activity.RESULT_OK && !text.isNullOrBlank()) {
            onResultLatest.value(text)
        } else {
            error = "系统语音也没返回结果，改用打字吧"
        }
    }

    // On entry, listening starts only if both the permission and session.available hold. A missing
    // permission is requested, and the session is not checked for availability on that path.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            if (session.available) session.start() else onTypeLatest.value("这台手机没有语音识别，直接打字吧")
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // The else case covers a session that is neither listening nor starting and has not failed,
    // for example after finish while waiting for a result.
    val statusText = when {
        error != null -> "没听清"
        listening -> "我在听"
        starting -> "正在准备"
        else -> "正在整理"
    }
    // Partial text takes precedence over the error. If 今天充电 was heard before a failure, that
    // fragment stays on screen; the error message shows only when nothing partial exists.
    val shownText = when {
        partialText.isNotBlank() -> partialText
        error != null -> error.orEmpty()
        else -> "比如「今天充电花了 50」"
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.82f))
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .consumeClicks()
                .padding(horizontal = 34.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                statusText,
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(30.dp))
            // The orb flattens to level 0 on error, so it stops pulsing while the retry buttons
            // are shown.
            SiriOrb(level = if (error == null) level.floatValue else 0f, modifier = Modifier.size(176.dp))
            Spacer(Modifier.height(30.dp))
            Text(
                text = shownText,
                color = if (error != null) Color.White.copy(alpha = 0.62f) else Color.White,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
                maxLines = 3,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 46.dp),
            )
            Spacer(Modifier.height(34.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                VoiceButton(
                    if (error != null) "改用打字" else "取消",
                    primary = false,
                    onClick = {
                        val failure = error
                        if (failure != null) {
                            // If the failure message is blank, the partial text is passed to
                            // onTypeInstead instead.
                            onTypeLatest.value(failure.ifBlank { partialText })
                        } else {
                            onClose()
                        }
                    },
                )
                // Retry clears the old partial text as well as the error, so the display falls
                // back to the example prompt until new partial text arrives.
                VoiceButton(
                    if (error != null) "再试一次" else "说完了",
                    primary = true,
                    onClick = {
                        if (error != null) {
                            error = null
                            partialText = ""
                            session.start()
                        } else {
                            session.finish()
                        }
                    },
                )
            }
            if (error != null) {
                Spacer(Modifier.height(14.dp))
                Text(
                    text = "还是不行？用系统语音",
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable {
                            // The session is released before the system recognizer activity is
                            // launched. The intent asks for free-form speech in zh-CN with an
                            // example prompt.
                            session.release()
                            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "说一句：今天充电花了 50")
                            // launch throws when no activity handles ACTION_RECOGNIZE_SPEECH.
                            // runCatching turns that into an on-screen error instead of a crash.
                            runCatching { systemLauncher.launch(intent) }
                                .onFailure { error = "这台手机没有系统语音，改用打字吧" }
                        }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                )
            }
        }
    }
}

/**
 * Pill button in two styles. Primary is filled with the theme accent, dropping to 45% alpha when
 * disabled. Secondary is a translucent white fill with a faint border. A disabled button ignores
 * clicks through clickable(enabled).
 */
@Composable
private fun VoiceButton(
    text: String,
    primary: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val accent = LocalAppColors.current.accent
    val glassFill = if (primary) {
        accent.copy(alpha = if (enabled) 1f else 0.45f)
    } else {
        Color.White.copy(alpha = 0.14f)
    }
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .clip(RoundedCornerShape(26.dp))
            .background(glassFill)
            .border(1.dp, if (primary) Color.Transparent else Color.White.copy(alpha = 0.20f), RoundedCornerShape(26.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 26.dp, vertical = 13.dp),
    ) {
        Text(
            text,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/**
 * Animated voice orb. level is clamped to 0..1 and eased over 160 ms, then scales the orb by up to
 * 10% and brightens its halo. Coloured blobs circle inside the orb, making one full turn every 5.6
 * s.
 */
@Composable
private fun SiriOrb(level: Float, modifier: Modifier = Modifier) {
    val accent = LocalAppColors.current.accent
    val transition = rememberInfiniteTransition(label = "voiceOrb")
    val spin = transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(animation = tween(5600, easing = LinearEasing)),
        label = "spin",
    ).value
    val animatedLevel = animateFloatAsState(
        targetValue = level.coerceIn(0f, 1f),
        animationSpec = tween(160),
        label = "level",
    ).value

    Canvas(modifier = modifier) {
        // The orb fits the smaller side of the canvas. For a 176dp square, base is 88dp, so radius
        // is about 63.4dp when silent and about 69.7dp at level 1.
        val base = minOf(size.width, size.height) / 2f
        val radius = base * 0.72f * (1f + animatedLevel * 0.10f)
        val center = this.center

        // The halo is drawn before the clip, so it spreads to 1.55 times the radius outside the
        // orb. Its alpha goes from 0.26 when silent to 0.48 at full level.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    accent.copy(alpha = 0.26f + animatedLevel * 0.22f),
                    Color.Transparent,
                ),
                center = center,
                radius = radius * 1.62f,
            ),
            radius = radius * 1.55f,
            center = center,
        )

        // Everything drawn inside clipPath is confined to the orb's circle, so the oversized blob
        // gradients show only within it.
        val clip = Path().apply { addOval(Rect(center, radius)) }
        clipPath(clip, ClipOp.Intersect) {
            // The body gradient runs between two darkened mixes of the accent. Its centre is
            // shifted up and left, which shades the orb like a sphere lit from that side.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        lerpColor(accent, Color.Black, 0.38f),
                        lerpColor(accent, Color.Black, 0.74f),
                    ),
                    center = Offset(center.x - radius * 0.22f, center.y - radius * 0.28f),
                    radius = radius * 1.55f,
                ),
                radius = radius,
                center = center,
            )

            val radians = Math.toRadians(spin.toDouble())
            val cosR = cos(radians).toFloat()
            val sinR = sin(radians).toFloat()
            // Standard 2D rotation of each blob offset by spin. At 90°, the first blob's offset
            // (-0.30, -0.36) becomes (0.36, -0.30). Because screen y points down, increasing spin
            // turns the blobs clockwise on screen.
            for ((bx, by, blobColor) in BLOBS) {
                val x = bx * cosR - by * sinR
                val y = bx * sinR + by * cosR
                val blobCenter = Offset(center.x + x * radius, center.y + y * radius)
                // Each blob fades to transparent at 1.26 times the radius, so neighbouring blobs
                // overlap and blend instead of showing hard edges.
                drawCircle(
                    brush = Brush.radialGradient(
                        colorStops = arrayOf(
                            0.0f to blobColor.copy(alpha = 0.62f),
                            0.45f to blobColor.copy(alpha = 0.34f),
                            1.0f to blobColor.copy(alpha = 0f),
                        ),
                        center = blobCenter,
                        radius = radius * 1.26f,
                    ),
                    radius = radius * 1.26f,
                    center = blobCenter,
                )
            }

            // A small white highlight in the upper left, drawn last inside the clip so it sits
            // over the blobs.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color.White.copy(alpha = 0.16f), Color.Transparent),
                    center = Offset(center.x - radius * 0.34f, center.y - radius * 0.38f),
                    radius = radius * 0.52f,
                ),
                radius = radius,
                center = center,
            )
        }

        // A faint 1dp arc from 205° sweeping 130° (ending at 335°) traces the top rim. Its bounds
        // are inset by the stroke width so the line stays inside the orb.
        val strokeWidth = 1.dp.toPx()
        drawArc(
            color = Color.White.copy(alpha = 0.14f),
            startAngle = 205f,
            sweepAngle = 130f,
            useCenter = false,
            topLeft = Offset(center.x - radius + strokeWidth, center.y - radius + strokeWidth),
            size = Size((radius - strokeWidth) * 2f, (radius - strokeWidth) * 2f),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
        )
    }
}

/**
 * Walks the ContextWrapper chain and returns the first Activity found. The context inside a Dialog
 * can be a wrapper around the activity, so the chain has to be walked. If no Activity turns up, it
 * returns the application context of the innermost non-wrapper context.
 */
internal fun Context.hostContext(): Context {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return applicationContext
}

/**
 * Maps SpeechRecognizer error codes to short user-facing messages. Related codes share one
 * message, such as the two network errors, or speech timeout with no match. Any code not listed
 * gets the generic suggestion to type instead.
 */
internal fun humanError(code: Int): String = when (code) {
    SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NETWORK -> "识别服务连不上网络"
    SpeechRecognizer.ERROR_AUDIO -> "麦克风被占用了，稍后再试"
    SpeechRecognizer.ERROR_CLIENT -> "识别被打断了，再说一次吧"
    SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH -> "没听清，再说一次吧"
    SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "识别服务正忙，稍后再试"
    SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "没有麦克风权限"
    else -> "语音识别没成功，打字更快"
}
