/*
 * Compose screens for a trip log, a control log, battery voltage, a dash recorder and vehicle
 * capabilities, each drawn inside GeelyPage as a column of SettingsCard blocks. Every screen keeps
 * its data in remembered state and fills it once per entry through LaunchedEffect(Unit) on
 * Dispatchers.IO, so the first frame shows the empty or loading branch and recomposes when the
 * state is written. The trip screen gets its data from loadTrips, which checks the stored login
 * and vehicle metadata before calling TripClient. The recorder screen also starts device discovery
 * and clip listing when tapped, and all timestamps go through ts.
 */
package com.garvibex.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.geely.Caps
import com.garvibex.app.geely.ControlLog
import com.garvibex.app.geely.DvrLibrary
import com.garvibex.app.geely.RecorderClip
import com.garvibex.app.geely.SavedClip
import com.garvibex.app.geely.TokenStore
import com.garvibex.app.geely.Trip
import com.garvibex.app.geely.TripClient
import com.garvibex.app.geely.VehicleMeta
import com.garvibex.app.geely.WeatherClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Month-day hour:minute with no year, shared by every timestamp that ts renders.
 */
private val fmtTime = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
private val fmtDay = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

/**
 * Zero or negative times mean no value and show "--" instead of a 1970 date; for example ts(0)
 * gives "--".
 */
private fun ts(ms: Long): String = if (ms <= 0L) "--" else fmtTime.format(Date(ms))

/**
 * Shared page frame: a full-size column that scrolls vertically, padded for the status and
 * navigation bars with 22dp side margins, that places the caller's content between the top bar and
 * a 24dp bottom gap.
 */
@Composable
private fun GeelyPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(12.dp))
        SettingsTopBar(title, onBack)
        Spacer(Modifier.height(14.dp))
        content()
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Small secondary-colour text used for the empty state inside cards.
 */
@Composable
internal fun EmptyHint(text: String) = Text(text, color = LocalAppColors.current.textSecondary, fontSize = 12.sp)

// ──────────────────────────────── 行车日志 ────────────────────────────────

@Composable
fun TripLogScreen(onBack: () -> Unit) {
    // The context is captured during composition so the IO block can build its stores from it.
    val context = LocalContext.current
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val trips = remember { mutableStateOf<List<Trip>>(emptyList()) }

    // The Unit key runs the load once per time the screen enters composition; leaving and
    // re-entering the page fetches again.
    LaunchedEffect(Unit) {
        // loadTrips blocks, so it runs on the IO dispatcher; the pair is then split into the list
        // and an optional error message.
        val (list, err) = withContext(Dispatchers.IO) { loadTrips(context) }
        trips.value = list
        error = err
        // loading is cleared only after both the list and the error are set, so the when below
        // never shows an empty-list card before the result is known.
        loading = false
    }

    GeelyPage("行车日志", onBack) {
        // The branch order matters: loading first, then an error, then an empty list, then the
        // list itself. An error therefore hides any trips, and a failure never shows the
        // empty-list text.
        when {
            loading -> SettingsCard { Text("加载中...", color = LocalAppColors.current.textSecondary, fontSize = 12.sp) }
            error != null -> {
                SettingsCard("读取失败") {
                    Text(error!!, color = LocalAppColors.current.textSecondary, fontSize = 12.sp)
                }
                Spacer(Modifier.height(14.dp))
            }
            trips.value.isEmpty() -> SettingsCard("最近行程") {
                Text("近60天内没有行程记录", color = LocalAppColors.current.textSecondary, fontSize = 12.sp)
            }
            else -> {
                // The total covers every returned trip, while the cards below show at most the
                // first 40.
                val total = trips.value.sumOf { it.distanceKm }
                SettingsCard("最近 60 天") {
                    InfoRow("行程数", "${trips.value.size} 次")
                    Spacer(Modifier.height(8.dp))
                    InfoRow("合计里程", "%.1f km".format(Locale.CHINA, total))
                }
                Spacer(Modifier.height(14.dp))
                trips.value.take(40).forEach { trip ->
                    SettingsCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    "${ts(trip.startTime)} → ${ts(trip.endTime)}",
                                    color = LocalAppColors.current.textPrimary, fontSize = 13.5.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                                Spacer(Modifier.height(4.dp))
                                // The fuel suffix is added only when fuelPer100 is present; for
                                // example 6.84 gives " · 百公里 6.8 L", and null gives an empty
                                // string.
                                val fuel = trip.fuelPer100?.let { " · 百公里 %.1f L".format(Locale.CHINA, it) } ?: ""
                                Text(
                                    "%.1f km · 均速 %.0f km/h · %d 分钟%s"
                                        .format(Locale.CHINA, trip.distanceKm, trip.avgSpeedKmh, trip.durationMin, fuel),
                                    color = LocalAppColors.current.textSecondary, fontSize = 11.5.sp,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                }
                Text(
                    "下拉首页刷新后重进本页可重新拉取",
                    color = LocalAppColors.current.textSecondary, fontSize = 11.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}

/**
 * Returns the trips with a null message on success, or an empty list with a user-facing message.
 * Callers treat a non-null second value as the error and ignore the list.
 */
internal fun loadTrips(context: Context): Pair<List<Trip>, String?> {
    val store = TokenStore(context)
    // Without a login no network call is made and the user is sent back to the home screen to log
    // in.
    if (!store.isLoggedIn()) return emptyList<Trip>() to "还没登录，先回首页登录"
    // Vehicle metadata comes from a stored JSON string; if it is missing or cannot be parsed, the
    // fetch is skipped with a hint to refresh the home screen.
    val meta = VehicleMeta.fromJson(store.vehicleMeta) ?: return emptyList<Trip>() to "还没取到车辆信息，回首页下拉刷新一次"
    val now = System.currentTimeMillis()
    // One day in milliseconds is 86,400,000. It is a Long, so 60 * day (5,184,000,000) does not
    // overflow Int.
    val day = 24L * 3600 * 1000
    // runBlocking turns the suspending fetch into a plain call, which blocks the calling thread
    // until TripClient answers.
    val result = runBlocking {
        TripClient(store).fetchTrips(store.accessToken, meta, now - 60 * day, now, 1, 40)
    }
    return when (result) {
        is TripClient.Result.Success -> result.data.trips to null
        is TripClient.Result.Failure -> emptyList<Trip>() to result.message
    }
}

// ──────────────────────────────── 控车日志 ────────────────────────────────

@Composable
fun ControlLogScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The loader gets the state holder itself, so whatever it writes into entries recomposes the
    // list below.
    val entries = remember { mutableStateOf<List<ControlLog.Entry>>(emptyList()) }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { ControlLogLoader(context, entries)() }
    }
    GeelyPage("控车日志", onBack) {
        if (entries.value.isEmpty()) {
            SettingsCard("还没有记录") {
                Text("在「车况仪表盘」里点操作后会记在这里", color = LocalAppColors.current.textSecondary, fontSize = 12.sp)
            }
            // Leaves the content lambda early, so the list loop below is skipped when there are no
            // entries.
            return@GeelyPage
        }
        // At most 60 entries are drawn, in the order the loader stored them.
        entries.value.take(60).forEach { e ->
            SettingsCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .width(4.dp)
                            .height(28.dp)
                            .background(
                                if (e.ok) LocalAppColors.current.accent else Color(0xFFFF6B6B),
                                RoundedCornerShape(2.dp),
                            ),
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            e.action, color = LocalAppColors.current.textPrimary, fontSize = 13.5.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // The detail line and its spacer are drawn only when the entry has
                        // non-blank detail text.
                        if (e.detail.isNotBlank()) {
                            Spacer(Modifier.height(3.dp))
                            Text(e.detail, color = LocalAppColors.current.textSecondary, fontSize = 11.sp)
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(ts(e.at), color = LocalAppColors.current.textSecondary, fontSize = 10.5.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

// ──────────────────────────────── 蓄电池电压 ────────────────────────────────

@Composable
fun VoltChartScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Each point pairs a sample time in milliseconds with a voltage; ts formats the time.
    val points = remember { mutableStateOf<List<Pair<Long, Float>>>(emptyList()) }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { VoltChartLoader(context, points)() }
    }
    GeelyPage("蓄电池电压", onBack) {
        SettingsCard("最近 7 天") {
            if (points.value.isEmpty()) {
                EmptyHint("还没有采样。刷新几次车况就会自动记录（30 分钟一个点）。")
            } else {
                // This branch runs only for a non-empty list, so min, max and last cannot fail on
                // an empty collection.
                val volts = points.value.map { it.second }
                InfoRow("采样点", "${points.value.size} 个")
                Spacer(Modifier.height(8.dp))
                InfoRow("电压区间", "%.2f ~ %.2f V".format(Locale.CHINA, volts.min(), volts.max()))
                Spacer(Modifier.height(8.dp))
                InfoRow("最新", "%.2f V".format(Locale.CHINA, volts.last()))
                Spacer(Modifier.height(8.dp))
                // last() is taken as the latest sample, which assumes the loader stores points
                // oldest first, as the chart title states.
                InfoRow("最近采样", ts(points.value.last().first))
            }
        }
        Spacer(Modifier.height(14.dp))
        SettingsCard("怎么读这张表") {
            Text(
                "每个点是一次刷新车况时读到的蓄电池电压。停车期间电压持续走低，说明有用电设备在耗电。",
                color = LocalAppColors.current.textSecondary, fontSize = 11.5.sp,
            )
        }

        Spacer(Modifier.height(14.dp))
        // The chart card is drawn only when there is data, because min and max below would throw
        // on an empty list.
        if (points.value.isNotEmpty()) {
            SettingsCard("走势（左旧右新）") {
                val volts = points.value.map { it.second }
                val hi = volts.max()
                val lo = volts.min()
                // A spread of 0.05 V or less is replaced by 1 V, so nearly flat readings give
                // nearly equal short bars instead of huge swings. For example, 12.60 and 12.58
                // give span 1 and bars about 12.8dp and 12.0dp high.
                val span = (hi - lo).takeIf { it > 0.05f } ?: 1f
                // 简易柱状图：每点折算成 12~52dp 高的柱子
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Bottom) {
                    // lo and hi come from all points, but only the last 40 are drawn, so the
                    // visible bars may not reach the full 12–52dp range.
                    points.value.takeLast(40).forEach { p ->
                        val h = 12 + ((p.second - lo) / span * 40f)
                        Box(
                            Modifier
                                .weight(1f)
                                .height(h.dp)
                                .background(
                                    LocalAppColors.current.accent.copy(alpha = 0.75f),
                                    RoundedCornerShape(2.dp),
                                ),
                        )
                    }
                }
            }
        }
    }
}

// ──────────────────────────────── 行车记录仪 ────────────────────────────────

@Composable
fun RecorderScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // finding disables the button and changes its label while a search is running, so a second
    // search cannot start until it ends.
    var finding by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("还没开始查找") }
    val found = remember { mutableStateOf<List<RecorderClip>>(emptyList()) }
    val saved = remember { mutableStateOf<List<SavedClip>>(emptyList()) }

    LaunchedEffect(Unit) {
        // The list of clips already downloaded is read once on entry; it does not change during
        // the search.
        withContext(Dispatchers.IO) { saved.value = DvrLibrary(context).list() }
    }

    GeelyPage("行车记录仪", onBack) {
        SettingsCard("连车机热点") {
            Text(
                "先让手机连上车机 Wi-Fi（记录仪热点），再点下面的按钮查找。" +
                    "找不到时请确认手机已连上记录仪热点，而不是车载娱乐热点。",
                color = LocalAppColors.current.textSecondary, fontSize = 11.5.sp,
            )
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    if (finding) "查找中…" else "查找并读取列表",
                    modifier = Modifier
                        .background(LocalAppColors.current.chipBg, RoundedCornerShape(10.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                        .clickable(enabled = !finding) {
                            // The search runs in the composition's coroutine scope, so leaving the
                            // screen cancels it; the status text moves from searching to found or
                            // not found, and then to the clip count.
                            scope.launch {
                                finding = true
                                status = "正在查找记录仪…"
                                val client = DvrClient()
                                val service = client.findService(2)
                                // A null service means no recorder answered; the old clip list is
                                // kept and only the status changes.
                                if (service == null) {
                                    status = "未发现记录仪。确认已连上车机热点后重试。"
                                } else {
                                    status = "找到 ${service.note} @ ${service.baseUrl}\n正在读取录像列表…"
                                    // The fetched list replaces any earlier result, and the status
                                    // below reads its size once it is stored.
                                    found.value = client.listClips(service)
                                    status = if (found.value.isEmpty()) "连上了记录仪，但暂无录像" else
                                        "读到 ${found.value.size} 段录像"
                                }
                                // Reached on both the found and the not-found paths, so the button
                                // becomes usable again after either outcome.
                                finding = false
                            }
                        },
                    color = LocalAppColors.current.accent, fontSize = 13.5.sp, fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(status, color = LocalAppColors.current.textSecondary, fontSize = 11.sp)
        }

        Spacer(Modifier.height(14.dp))
        SettingsCard("记录仪里的录像") {
            if (found.value.isEmpty()) {
                EmptyHint("还没有读到录像列表。")
            } else {
                found.value.take(30).forEachIndexed { i, clip ->
                    if (i > 0) Spacer(Modifier.height(8.dp))
                    InfoRow(
                        clip.name,
                        "%s · %.0f MB%s".format(Locale.CHINA, ts(clip.timeMs),
                            clip.size / 1024.0 / 1024.0, if (clip.emergency) " · 紧急" else ""),
                    )
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        SettingsCard("已下载到手机") {
            if (saved.value.isEmpty()) {
                EmptyHint("还没有下载过录像。")
            } else {
                saved.value.take(20).forEachIndexed { i, clip ->
                    if (i > 0) Spacer(Modifier.height(8.dp))
                    InfoRow(clip.name, "%.0f MB · %s".format(Locale.CHINA, clip.size / 1024.0 / 1024.0, ts(clip.savedAt)))
                }
                Spacer(Modifier.height(10.dp))
                // The total size is read from DvrLibrary again each time this card recomposes, not
                // from the list loaded earlier.
                InfoRow("占用空间", "%.0f MB".format(Locale.CHINA, DvrLibrary(context).totalBytes() / 1024.0 / 1024.0))
            }
        }
    }
}

// ──────────────────────────────── 车辆能力 ────────────────────────────────

@Composable
fun VehicleCapsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // known holds the detected capability codes, which both the summary and the per-code rows
    // read.
    val known = remember { mutableStateOf<Set<String>>(emptySet()) }
    val reasons = remember { mutableStateOf("") }
    val weather = remember { mutableStateOf<WeatherClient.Live?>(null) }
    LaunchedEffect(Unit) {
        // Without a key or a location the weather stays null, and the card shows the key hint.
        withContext(Dispatchers.IO) { VehicleCapsLoader(context, known, reasons, weather)() }
    }

    GeelyPage("车辆能力", onBack) {
        SettingsCard("已识别") {
            Text(
                Caps.summary(known.value),
                color = LocalAppColors.current.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "判据是车端实际下发的字段：字段非空 = 这台车配备了该功能。识别结果按 VIN 记忆，" +
                    "观测到一次即永久生效，避免车休眠时入口忽有忽无。",
                color = LocalAppColors.current.textSecondary, fontSize = 11.5.sp,
            )
        }

        Spacer(Modifier.height(14.dp))
        SettingsCard("车外温度兜底") {
            val w = weather.value
            if (w == null) {
                EmptyHint(
                    "没取到城市天气。需要先在「设置 → 高德 Web Key」填一把 Key，" +
                        "它用来把车的坐标反查成城市，再取当地气温。",
                )
            } else {
                // A blank city falls back to a generic label. toInt() drops the fraction toward
                // zero, so 23.8 shows as 23℃.
                InfoRow(w.city.ifBlank { "当前城市" }, "${w.text} ${w.temperature.toInt()}℃")
            }
        }

        Spacer(Modifier.height(14.dp))
        SettingsCard("全部能力位") {
            // Rows follow Caps.ORDER, not the order of the detected set, so every listed code
            // appears even when it was not detected.
            Caps.ORDER.forEachIndexed { i, code ->
                if (i > 0) Spacer(Modifier.height(8.dp))
                // A code with no label is shown as the raw code.
                val label = Caps.LABELS[code] ?: code
                InfoRow(label, if (known.value.contains(code)) "已配备" else "未识别到")
            }
        }

        // The diagnostic card appears only when the loader filled in non-blank reasons.
        if (reasons.value.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            SettingsCard("判定依据（排查用）") {
                Text(reasons.value, color = LocalAppColors.current.textSecondary, fontSize = 10.5.sp)
            }
        }
    }
}
