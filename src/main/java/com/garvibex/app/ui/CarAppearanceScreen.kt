/*
 * Builds the car-appearance settings screen as one scrolling column: a preview card, a 3D toggle,
 * paint swatches, a plate editor, a preset-model grid and rows to export, import or reset the car
 * image. Persisted settings live in runtime: the 3D flag and the paint and plate revision counters
 * are read through .value, and plate and paint values are read directly. Local remembered state
 * holds the loaded bitmaps, the ticked swatch, the plate text being typed and the busy and
 * download flags. Bitmaps load once when the screen is entered. Imports and preset downloads run
 * as coroutines on the screen's scope and write their result into customBitmap, which the preview
 * prefers over the official image. ColorSwatch and PresetModelGrid only draw and report taps
 * through callbacks; the grid also keeps its own thumbnail map.
 */
package com.garvibex.app.ui

import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.geely.CarModelStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 车模外观：自定义车模 + 车漆换色 + 车牌号 + 预设车模下载。 */
@Composable
fun CarAppearanceScreen(runtime: AppRuntime, onBack: () -> Unit) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    // Coroutines from this scope are cancelled when the screen leaves the composition, and the
    // finally blocks below still run then, so busy and downloadingPreset are cleared even on
    // cancellation.
    val scope = rememberCoroutineScope()

    // A null customBitmap means no custom image is set; the preview and the reset row both branch
    // on it.
    var customBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var officialBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Starts true so the preview shows the loading text until the entry effect has finished
    // reading both bitmaps.
    var loading by remember { mutableStateOf(true) }
    // Set only by the gallery export and the picker import; both "custom image" rows ignore taps
    // while it is true.
    var busy by remember { mutableStateOf(false) }
    // 正在下载的预设车模序号，null 表示空闲
    var downloadingPreset by remember { mutableStateOf<Int?>(null) }

    // 3D 车模开关与车漆/车牌的版本号，均来自 runtime
    val useCar3D = runtime.useCar3D
    // Both counters are passed to Car3DWebView as paintRev and plateRev. The paint colour and
    // plate number themselves are read straight from runtime, not from Compose state.
    val paint3DRev = runtime.paint3DRev
    val plateRev = runtime.plateRev
    // 车牌开关随 plateRev 变化重新读取 runtime
    var plateEnabled by remember(plateRev.value) { mutableStateOf(runtime.plateEnabled) }
    // Has no key, so typed text survives recomposition. It reaches runtime only through the two
    // plate buttons; until then the 3D preview keeps showing runtime.plateNumber.
    var plateNumber by remember { mutableStateOf(runtime.plateNumber) }

    // 当前车漆与预设色 RGB 比对，匹配则在对应色板上打勾
    var selectedPreset by remember {
        // Only the low 24 bits of the stored paint and of each preset are compared, so any alpha
        // byte is ignored. For example, a stored 0xFF1A2B3C matches a preset whose argb equals
        // 0xFF1A2B3C or 0x1A2B3C. If no preset
        // matches, indexOfFirst gives -1, takeIf turns it into null, and no swatch is ticked.
        // There is no key, so this runs once per entry; after that only taps and the reset row
        // change it.
        mutableStateOf(
            CarTint.PRESETS.indexOfFirst { (runtime.get3DPaintColor() and 0xFFFFFF) == (it.argb and 0xFFFFFF) }.takeIf { it >= 0 },
        )
    }

    // Keyed on Unit, so it runs once each time the screen is entered. runCatching turns an
    // exception from officialCarModel into a null officialBitmap, so the preview falls back to the
    // custom image or the empty text. loading is cleared only after both reads.
    LaunchedEffect(Unit) {
        officialBitmap = runCatching { runtime.officialCarModel() }.getOrNull()
        customBitmap = runtime.customCarModel()
        loading = false
    }

    // The picker returns a null uri when the user backs out, and nothing happens then. A null
    // result from importCustomCarModel keeps the previous customBitmap. The finally block clears
    // busy whether the import returns, throws or is cancelled.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            try {
                runtime.importCustomCarModel(context, uri)?.let { customBitmap = it }
            } finally {
                busy = false
            }
        }
    }

    // The custom image wins whenever it exists; the official image is only the fallback.
    val previewBitmap = customBitmap ?: officialBitmap
    // Keyed on the bitmap instance, so the ImageBitmap wrapper is rebuilt only when a different
    // bitmap is assigned, not on every recomposition.
    val previewImage = remember(previewBitmap) { previewBitmap?.asImageBitmap() }
    // The 3D flag is checked first, so a custom image still shows the 3D label while 3D is on.
    val previewBadge = when {
        useCar3D.value -> "3D 车模"
        customBitmap != null -> "自定义车模"
        else -> "默认车模"
    }

    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        SettingsTopBar("车模外观", onBack)
        Spacer(Modifier.height(14.dp))

        // ===== 预览 =====
        SettingsCard {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(196.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Brush.verticalGradient(listOf(colors.accent.copy(alpha = 0.10f), colors.iconBg))),
                contentAlignment = Alignment.Center,
            ) {
                // 启用 3D 车模时直接内嵌 3D view（拖拽预览）；关闭时沿用 2D 图片预览
                when {
                    // Branch order matters. With 3D on, the web view replaces any image. The
                    // loading text shows only while no image exists yet, and the empty hint shows
                    // only after loading ends with both bitmaps null.
                    useCar3D.value -> Car3DWebView(
                        modifier = Modifier.fillMaxSize(),
                        enabled = true,
                        paintHex = runtime.get3DPaintColor(),
                        paintRev = paint3DRev.value,
                        plateNumber = runtime.plateNumber,
                        plateRev = plateRev.value,
                        plateEnabled = plateEnabled,
                    )
                    previewImage != null -> Image(
                        bitmap = previewImage,
                        contentDescription = "车模预览",
                        modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 14.dp),
                        contentScale = ContentScale.Fit,
                    )
                    loading -> Text("正在读取官方车模…", color = colors.textSecondary, fontSize = 12.sp)
                    else -> Text(
                        "还没有车模图\n到「预设车模」里挑一张，或从相册导入",
                        color = colors.textSecondary, fontSize = 12.sp, lineHeight = 18.sp,
                    )
                }
                // Drawn after the preview content in the same Box and aligned to the top-left
                // corner, so it overlays the image or 3D view. Its accent tint follows the same
                // 3D-or-custom test as the text colour.
                Box(
                    modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(
                            if (useCar3D.value || customBitmap != null) colors.accent.copy(alpha = 0.16f)
                            else Color.Black.copy(alpha = 0.18f),
                        )
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                ) {
                    Text(
                        previewBadge,
                        color = if (useCar3D.value || customBitmap != null) colors.accent else colors.textSecondary,
                        fontSize = 10.sp, fontWeight = FontWeight.Medium,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // Chooses its sentence with the same precedence as previewBadge: 3D first, then custom
            // image, then default.
            Text(
                if (useCar3D.value) "上方就是首页的 3D 车模，可左右拖动预览；车漆色在下方「换个车漆」里切换"
                else if (customBitmap != null) "首页正在用你自己的这张车模，官方图仍然留着"
                else "首页现在用的是默认的新款星瑞车模，可以在下方「预设车模」里换一张",
                color = colors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp,
            )
        }

        Spacer(Modifier.height(18.dp))

        // ===== 3D 车模 开关（首页显示可旋转的 3D 车模）=====
        SettingsSection("3D 车模", "打开首页显示可旋转的 3D 车模") {
            SettingsCard {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("首页显示 3D 车模", color = colors.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(12.dp))
                    // checked mirrors useCar3D.value, and the handler only calls
                    // runtime.setUseCar3D. The switch therefore moves only when the runtime state
                    // it reads changes.
                    Switch(
                        checked = useCar3D.value,
                        onCheckedChange = { runtime.setUseCar3D(it) },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = androidx.compose.ui.graphics.Color.White, checkedTrackColor = colors.accent,
                            uncheckedThumbColor = androidx.compose.ui.graphics.Color.White, uncheckedTrackColor = colors.barTrack,
                        ),
                    )
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        // ===== 车漆颜色（点色板即时换色）=====
        SettingsSection("换个车漆", if (useCar3D.value) "点一下即时换 3D 车模车漆" else "需先打开上方 3D 车模开关") {
            SettingsCard {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // 预设色板，每排五个，选中打勾；点一下即交给 runtime 应用
                    CarTint.PRESETS.withIndex().chunked(5).forEach { row ->
                        Row(modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top) {
                            // withIndex runs before chunked, so idx is the position in
                            // CarTint.PRESETS and matches selectedPreset. For example, with 12
                            // presets the rows hold 5, 5 and 2 swatches, the last two get indices
                            // 10 and 11, and 3 spacers fill the last row. A tap ticks the swatch
                            // locally and calls apply3DPaint even while 3D is off; only the toast
                            // text changes with the flag.
                            row.forEach { (idx, p) ->
                                ColorSwatch(
                                    preset = p,
                                    selected = selectedPreset == idx,
                                    onClick = {
                                        selectedPreset = idx
                                        runtime.apply3DPaint(p.argb)
                                        Toast.makeText(
                                            context,
                                            if (useCar3D.value) "已换成「${p.label}」，回首页查看" else "已记录车漆色，打开 3D 开关后生效",
                                            Toast.LENGTH_SHORT,
                                        ).show()
                                    },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            // 不足五个补空位，保证每排宽度对齐
                            repeat(5 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "点一下即换好，选中色块就是当前车漆，回首页即可看到。只改 3D 车模的车漆，玻璃、内饰、轮胎等部件不变。",
                    color = colors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp,
                )
            }
        }

        Spacer(Modifier.height(18.dp))

        // ===== 车牌号（自定义车牌开关 + 号码键盘输入；应用到 3D 车模前后牌照）=====
        SettingsSection("车牌号", if (useCar3D.value) "开关自定义车牌，输入自己的号渲染到 3D 车模前后牌照" else "需先打开上方 3D 车模开关") {
            SettingsCard {
                // 开关：开 → 显示输入框；关 → 隐藏，渲染时用懂车帝原始黄牌
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "自定义车牌",
                            color = colors.textPrimary, fontSize = 14.sp,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            if (plateEnabled) "开启：车模显示你输入的蓝牌" else "关闭：车模显示懂车帝原始黄牌",
                            color = colors.textSecondary, fontSize = 11.sp,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // Only runtime is told about the new state. Whether the input below appears
                    // depends on plateEnabled being re-read after plateRev changes.
                    Switch(
                        checked = plateEnabled,
                        onCheckedChange = {
                            runtime.applyPlateEnabled(it)
                            Toast.makeText(
                                context,
                                if (it) "已开启自定义车牌" else "已关闭，恢复懂车帝黄牌",
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = androidx.compose.ui.graphics.Color.White, checkedTrackColor = colors.accent,
                            uncheckedThumbColor = androidx.compose.ui.graphics.Color.White, uncheckedTrackColor = colors.barTrack,
                        ),
                    )
                }

                // 仅开关打开时显示输入 + 应用按钮
                if (plateEnabled) {
                    // The divider, input field and buttons exist only while the local plateEnabled
                    // is true. Turning it off drops them from the composition, but the typed
                    // plateNumber stays remembered.
                    HairLine()
                    Spacer(Modifier.height(10.dp))
                    // 号码显示输入框：点开 → 弹出车牌专用键盘
                    PlateKeyboardInput(
                        modifier = Modifier.fillMaxWidth().height(56.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(colors.iconBg),
                        number = plateNumber,
                        onNumberChange = { plateNumber = it },
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Sends the locally typed text as it stands; this handler does no checks
                        // of its own before calling runtime.
                        TextButton(
                            onClick = {
                                runtime.applyPlateNumber(plateNumber)
                                Toast.makeText(context, "车牌已更新，回首页查看", Toast.LENGTH_SHORT).show()
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text("应用到车模", color = colors.accent, fontWeight = FontWeight.Medium) }
                        // Writes the same literal to the local field and to runtime, so the field
                        // and the 3D plate agree without pressing the apply button.
                        TextButton(
                            onClick = {
                                plateNumber = "鲁W0H008"
                                runtime.applyPlateNumber("鲁W0H008")
                            },
                            modifier = Modifier.weight(1f),
                        ) { Text("恢复默认号", color = colors.textSecondary) }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "点上方号码格会弹出车牌专用键盘；前后两块牌照显示同一个号。",
                        color = colors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp,
                    )
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        // ===== 预设车模 =====
        SettingsSection("预设车模", "点一张即可下载并设为车模") {
            SettingsCard {
                // downloadingPreset doubles as the grid's selectedIndex, which disables every card
                // and marks the one being fetched. The early return in onPick also drops a second
                // tap. downloadingPreset is set inside the coroutine and cleared in finally. A
                // non-null result replaces customBitmap, so the preview and badge switch to the
                // custom image.
                PresetModelGrid(
                    models = CarModelStore.models,
                    selectedIndex = downloadingPreset,
                    selectedName = "",
                    onPick = { idx, m ->
                        if (downloadingPreset != null) return@PresetModelGrid
                        scope.launch {
                            downloadingPreset = idx
                            try {
                                runtime.applyPresetCarModel(context, m)?.let { customBitmap = it }
                            } finally {
                                downloadingPreset = null
                            }
                        }
                    },
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "图片来自公开图床，首次下载需要联网；换好后只存在本机，不依赖图床。",
                color = colors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp,
            )
        }

        Spacer(Modifier.height(18.dp))
        // Both actions share the busy flag, so an export and a picker launch cannot start while
        // either is running.
        SettingsSection("自定义图片", "质量上限最高的方式") {
            SettingsCard {
                // 把当前车模导出存到本机相册
                ClickRow(
                    title = "保存当前车模到相册",
                    subtitle = "透明底 PNG，存到 Pictures/图个吉利，方便拿去改色",
                    icon = Icons.Default.Download,
                    onClick = {
                        if (busy) return@ClickRow
                        scope.launch {
                            busy = true
                            try {
                                // The finally block below clears busy even if this call throws or
                                // the screen's scope is cancelled mid-save.
                                runtime.saveCarModelToGallery(context)
                            } finally {
                                busy = false
                            }
                        }
                    },
                )
                HairLine()
                // Only checks busy before opening the picker. busy is set once a uri comes back,
                // so the picker itself can be opened while nothing is running.
                ClickRow(
                    title = "导入改好的图片",
                    subtitle = "自动抠背景，并按官方车模的比例和留白对齐",
                    icon = Icons.Default.PhotoLibrary,
                    onClick = {
                        if (busy) return@ClickRow
                        pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                )
                // Offered only while a custom image is set. The tap clears runtime's custom model
                // and the local bitmap at once, so the preview falls back to the official image
                // straight away. It also removes the swatch tick, although this handler does not
                // call apply3DPaint.
                if (customBitmap != null) {
                    HairLine()
                    ClickRow(
                        title = "恢复默认车模",
                        subtitle = "删掉自定义图，回到按车型选的默认车模",
                        icon = Icons.Default.RestartAlt,
                        onClick = {
                            runtime.clearCustomCarModel()
                            customBitmap = null
                            selectedPreset = null
                            Toast.makeText(context, "已恢复默认车模", Toast.LENGTH_SHORT).show()
                        },
                    )
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        Text(
            "导入时会先把车模从背景里抠出来，再按官方车模的外框重新摆大小和位置 —— 所以不管原图是什么比例、车贴着哪个边，首页看到的都一样大、同一个位置。白底或纯色底的图能自动去背景；实景照片去不掉，会按原图比例导入。",
            color = colors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "车模图只在手机本地处理：不上传、不经过任何服务器，换色结果也只存在本机。导入的图片请自己确认版权，仅作个人使用。",
            color = colors.textSecondary, fontSize = 11.sp, lineHeight = 16.sp,
        )
        Spacer(Modifier.height(24.dp))
        // A zero-height spacer padded by the navigation-bar inset, so the last text can scroll
        // clear of the system bar.
        Spacer(Modifier.navigationBarsPadding())
    }
}

/** 发丝细线（车模页内部分隔用） */
@Composable
private fun HairLine() {
    val c = LocalAppColors.current
    // A 0.6 dp strip in the theme border colour at 45% alpha, spanning the card's width.
    Box(Modifier.fillMaxWidth().height(0.6.dp).background(c.border.copy(alpha = 0.45f)))
}

/** 车漆色板：一个圆形色块 + 中文名，选中打钩描边，点一下交给外层回调换色 */
@Composable
private fun ColorSwatch(
    preset: CarTint.Preset,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalAppColors.current
    // Unlike the 24-bit match in CarAppearanceScreen, the fill uses the preset's full argb, alpha
    // byte included.
    val swatch = Color(preset.argb)
    Column(modifier = modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        // The selected swatch gets a 2.5 dp accent ring; the others get a 1 dp border at 55%
        // alpha.
        Box(
            modifier = Modifier.size(34.dp).clip(CircleShape).background(swatch)
                .border(if (selected) 2.5.dp else 1.dp, if (selected) c.accent else c.border.copy(alpha = 0.55f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                // 浅色用深灰打勾，深色/亮彩用白，保证可见
                val l = CarTint.toHsl(preset.argb).third
                Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(17.dp),
                    tint = if (l > 0.6f) androidx.compose.ui.graphics.Color(0xFF202226) else androidx.compose.ui.graphics.Color.White)
            }
        }
        Spacer(Modifier.height(5.dp))
        // Kept to one line so long labels cannot make one swatch column taller than its
        // neighbours.
        Text(
            preset.label,
            color = if (selected) c.accent else c.textSecondary,
            fontSize = 9.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/**
 * 预设车模网格：每张卡显示车模缩略图 + 名称，每排三张。
 */
@Composable
private fun PresetModelGrid(
    models: List<CarModelStore.Model>,
    selectedIndex: Int?,
    selectedName: String,
    onPick: (Int, CarModelStore.Model) -> Unit,
) {
    val c = LocalAppColors.current
    // 缩略图在 IO 线程异步加载后放进 state 供 Compose 重组
    var thumbs by remember { mutableStateOf<Map<String, Bitmap?>>(emptyMap()) }
    // Keyed on models, so the thumbnails reload only when a different list is passed. Until
    // loadThumbnails returns on the IO dispatcher, thumbs is empty and every card shows its
    // placeholder text. Entries are keyed by url, so models sharing a url share one thumbnail.
    LaunchedEffect(models) {
        thumbs = withContext(Dispatchers.IO) { loadThumbnails(models) }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // Three cards per row. For example, 7 models give rows of 3, 3 and 1, and the last row
        // gets 2 spacers so its card keeps a third of the width.
        models.chunked(3).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { m ->
                    val idx = models.indexOf(m)
                    val thumb = thumbs[m.url]
                    // Selection styling comes from comparing names with selectedName, not from
                    // selectedIndex; selectedIndex only drives the disabled state and the download
                    // label.
                    val selected = m.name == selectedName
                    Column(
                        modifier = Modifier.weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (selected) c.accent.copy(alpha = 0.10f) else c.iconBg, RoundedCornerShape(12.dp))
                            .border(if (selected) 1.5.dp else 0.6.dp, if (selected) c.accent else c.border, RoundedCornerShape(12.dp))
                            .clickable(enabled = selectedIndex == null) { onPick(idx, m) }
                            .padding(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // 缩略图区域
                        Box(
                            modifier = Modifier.fillMaxWidth().height(76.dp)
                                .clip(RoundedCornerShape(9.dp))
                                .background(c.iconBg, RoundedCornerShape(9.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (thumb != null) {
                                Image(bitmap = thumb.asImageBitmap(), contentDescription = m.name,
                                    modifier = Modifier.fillMaxSize().padding(4.dp), contentScale = ContentScale.Fit)
                            } else {
                                // Shown only when the card has no thumbnail. Only the card whose
                                // index equals selectedIndex reads as downloading, so a card that
                                // already has a thumbnail shows no progress text.
                                Text(if (selectedIndex != idx) "车模" else "下载中…", color = c.textSecondary, fontSize = 11.sp)
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        Text(m.name, color = if (selected) c.accent else c.textPrimary, fontSize = 12.sp,
                            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal, maxLines = 1)
                    }
                }
                // Pads a short last row with weighted spacers so its cards keep the same width as
                // those in full rows.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
