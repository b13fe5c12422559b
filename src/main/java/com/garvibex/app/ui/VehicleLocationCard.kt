/*
 * Builds the vehicle location card and the two state holders behind it. rememberVehiclePlace
 * resolves an address and optional static map in a fixed order: VehiclePlaceMemory first, then the
 * on-disk place record, then the Amap web API. Each result is published to the caller and written
 * back to memory. rememberParkingPhoto tracks a parking photo from either a local store or a
 * vehicle-side store, chosen by the runtime's source flow, and decodes a downsampled thumbnail on
 * the IO dispatcher. A version counter bump makes that holder rebuild. The card combines both with
 * live coordinates, a navigation flow (locateVehicle in a coroutine, then NavModeDialog, then
 * MapIntents) and a destination action.
 */
package com.garvibex.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.garvibex.app.AmapWebApi
import com.garvibex.app.MapIntents
import com.garvibex.app.OfficialParkingPhotoStore
import com.garvibex.app.OfficialThumbMemory
import com.garvibex.app.ParkingPhotoSource
import com.garvibex.app.ParkingPhotoStore
import com.garvibex.app.VehicleLocationRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Side length of the square map thumbnail frame in the card.
 */
private val THUMB_SIZE = 96.dp

/**
 * needMap is false here, so this card never loads or fetches a static map for the place; the
 * thumbnail is drawn by MiniMapThumb from coordinates. reverseCode is passed as refreshKey, so
 * raising it above its last seen value forces a fresh address lookup.
 */
@Composable
fun VehicleLocationCard(
    runtime: AppRuntime,
    status: CarStatus?,
    nowMs: Long,
    onOpen: () -> Unit,
    onSendDestination: () -> Unit,
    onMessage: (String) -> Unit = {},
    reverseCode: Int = 0,
) {
    val colors = LocalAppColors.current
    val context = LocalContext.current
    val place = rememberVehiclePlace(
        runtime = runtime,
        latitude = status?.latitude,
        longitude = status?.longitude,
        reportedAt = nowMs,
        seenAt = status?.locationSeenAt ?: 0L,
        needMap = false,
        refreshKey = reverseCode,
    )
    // Live status coordinates win. When the status has none, the card uses a Ready place's
    // coordinates, which may come from the disk record, so it can still show and navigate to a
    // last known spot.
    val latitude = status?.latitude ?: (place as? VehiclePlaceUi.Ready)?.latitude
    val longitude = status?.longitude ?: (place as? VehiclePlaceUi.Ready)?.longitude
    // A missing or zero locationSeenAt falls back to nowMs. For example, locationSeenAt 0 with
    // nowMs 1000 yields 1000.
    val updatedFallback = (status?.locationSeenAt ?: 0L).takeIf { it > 0L } ?: nowMs
    val readyPlace = place as? VehiclePlaceUi.Ready
    // 副标题时间优先取缓存记录的时间。
    val visualUpdatedAt = readyPlace?.cachedAt ?: updatedFallback
    val address = readyPlace?.address
    // This flag gates the map thumbnail, the navigation action and the dialog. The !! on latitude
    // and longitude below rely on isValid accepting only non-null values.
    val hasValidCoordinates = VehicleLocationRules.isValid(latitude, longitude)
    val parking = rememberParkingPhoto(runtime, onMessage)
    // locating is true between a navigation tap and locateVehicle reporting back through
    // onLocating; it disables the action and swaps its label.
    var locating by remember { mutableStateOf(false) }
    // navDialog is raised by locateVehicle through onShowDialog and cleared by either dialog
    // callback.
    var navDialog by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Tapping anywhere on the card opens the detail view; inner clickables such as the actions and
    // the photo button take their own taps.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(colors.panelBg, RoundedCornerShape(8.dp))
            .clickable(onClick = onOpen),
        contentAlignment = Alignment.TopStart,
    ) {
        // 底层只是静态样式底纹；真实地图在缩略框里。
        SimulatedMapBackdrop(Modifier.matchParentSize().alpha(0.66f), 0.45f)
        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 固定尺寸的缩略地图框。
                Box(
                    modifier = Modifier
                        .size(THUMB_SIZE)
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.accent.copy(alpha = 0.06f))
                        .border(1.dp, colors.border.copy(alpha = 0.7f), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A transparent clickable layer is stacked above the mini map so that taps on
                    // the thumbnail also go to onOpen.
                    if (hasValidCoordinates) {
                        MiniMapThumb(latitude!!, longitude!!, Modifier.matchParentSize())
                        Box(
                            Modifier
                                .matchParentSize()
                                .clickable(onClick = onOpen),
                        )
                    } else {
                        SimulatedMapBackdrop(Modifier.matchParentSize())
                        ThumbPlaceholder(place)
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // The title falls back from the resolved address to formatted coordinates, and
                    // then to a generic label when neither exists.
                    Text(
                        address ?: if (hasValidCoordinates) VehicleLocationRules.coordinateText(latitude!!, longitude!!) else "车辆位置",
                        // 右侧留空，给右上角的拍照按钮让位。
                        modifier = Modifier.padding(end = 34.dp),
                        color = colors.textPrimary, fontWeight = FontWeight.Medium, fontSize = 13.5.sp, lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(2.dp))
                    // A non-null cachedAt marks the place as a previous record, which switches the
                    // subtitle to its cached wording.
                    Text(subtitle(place, visualUpdatedAt, readyPlace?.cachedAt != null), color = colors.textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(8.dp))
                    // 两个动作等宽并排。
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val navText = if (locating) "定位中" else "导航到车辆"
                        // A second tap is blocked while a locate is in progress, so only one
                        // locateVehicle runs from this card at a time.
                        val navEnabled = hasValidCoordinates && !locating

                        CardAction(
                            navText,
                            navEnabled,
                            { tint -> Icon(Icons.Filled.Navigation, contentDescription = null, tint = tint, modifier = Modifier.size(14.dp)) },
                            modifier = Modifier.weight(1f),
                        ) {
                            // 标记定位中，再在协程里定位车辆。
                            locating = true
                            // locating is set before the launch so the button dims at once;
                            // locateVehicle clears it and may open the dialog.
                            scope.launch { locateVehicle(runtime, onLocating = { locating = it }, onShowDialog = { navDialog = true }) }
                        }
                        // Sending a destination does not depend on coordinates, so this action is
                        // always enabled.
                        CardAction(
                            "发送目的地",
                            true,
                            { tint -> Icon(Icons.Filled.Place, contentDescription = null, tint = tint, modifier = Modifier.size(14.dp)) },
                            modifier = Modifier.weight(1f),
                            onClick = onSendDestination,
                        )
                    }
                }
            }
        }
        // 还没有照片且不是车端来源时直接拍照，否则和点卡片一样打开。
        PhotoCornerButton(
            bitmap = parking.thumb,
            onClick = {
                if (!parking.hasPhoto && parking.source != ParkingPhotoSource.OFFICIAL) {
                    parking.capture()
                } else {
                    onOpen()
                }
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(end = 11.dp, top = 9.dp),
        )
    }

    // The dialog needs both the raised flag and valid coordinates.
    if (navDialog && hasValidCoordinates) {
        // Confirm closes the dialog first, then re-checks the captured coordinates and hands them
        // with the chosen mode to MapIntents.navigate. A false result shows a toast.
        NavModeDialog(
            address = address,
            onDismiss = { navDialog = false },
            onConfirm = { mode ->
                navDialog = false
                if (latitude == null || longitude == null) return@NavModeDialog
                val ok = MapIntents.navigate(context, latitude, longitude, mode = mode)
                if (!ok) Toast.makeText(context, "没有找到可用的地图应用", Toast.LENGTH_SHORT).show()
            },
        )
    }
}
/**
 * Two backgrounds are layered: the opaque panel color underneath, then a translucent accent tint
 * only while there is no photo, so the camera icon does not sit on the map backdrop. With a bitmap
 * the cropped image covers the circle.
 */
@Composable private fun PhotoCornerButton(bitmap: Bitmap?, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = LocalAppColors.current
    Box(
        modifier = modifier.size(28.dp).clip(CircleShape).background(colors.panelBg).background(if (bitmap == null) colors.accent.copy(0.14f) else Color.Transparent).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            // Keyed on the bitmap, so the ImageBitmap wrapper is created once per bitmap and not
            // on every recomposition.
            val image = remember(bitmap) { bitmap.asImageBitmap() }
            Image(image, contentDescription = "停车位照片", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Icon(Icons.Filled.PhotoCamera, contentDescription = "拍一张停车位照片", tint = colors.accent, modifier = Modifier.size(15.dp))
        }
    }
}
/**
 * The icon slot receives the same tint as the label, so the icon and the text dim together when
 * the action is disabled. clickable(enabled = false) ignores taps.
 */
@Composable private fun CardAction(label: String, enabled: Boolean, icon: @Composable (Color) -> Unit, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = LocalAppColors.current
    val tint = if (enabled) colors.accent else colors.textSecondary.copy(alpha = 0.55f)
    val bgColor = if (enabled) colors.accent.copy(alpha = 0.14f) else colors.chipBg.copy(alpha = 0.6f)

    // panelBg is drawn under the translucent bgColor so the button looks the same over any
    // backdrop.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
        modifier = modifier
            .height(32.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(colors.panelBg)
            .background(bgColor)
            .clickable(enabled = enabled, onClick = onClick)
    ) {
        icon(tint)
        Spacer(Modifier.width(4.dp))
        Text(
            label,
            color = tint,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

@Composable private fun ThumbPlaceholder(place: VehiclePlaceUi) {
    val colors = LocalAppColors.current
    // The when covers every VehiclePlaceUi case. Ready reaches here only when the coordinates in
    // use fail isValid, so there is nothing to draw on a map.
    val text = when (place) {
        VehiclePlaceUi.Loading -> "加载中"
        VehiclePlaceUi.NoLocation, VehiclePlaceUi.NoKey -> "无位置"
        VehiclePlaceUi.Failed -> "加载失败"
        is VehiclePlaceUi.Ready -> "无地图"
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.LocationOn, null, tint = colors.accent.copy(alpha = 0.55f), modifier = Modifier.size(22.dp))
        Spacer(Modifier.height(4.dp))
        Text(text, color = colors.textSecondary, fontSize = 10.5.sp, maxLines = 1)
    }
}

/**
 * The state-specific texts are checked first; cache wording applies only to remaining places. A
 * null age drops the time part. For example, a Ready place with fromCache true and a null age
 * gives the plain previous-record text.
 */
private fun subtitle(place: VehiclePlaceUi, reportedAt: Long, fromCache: Boolean = false): String {
    // The age is measured against the wall clock at call time, so it only changes when the card
    // recomposes.
    val age = VehicleLocationRules.ageText(VehicleLocationRules.ageMs(reportedAt, System.currentTimeMillis()))
    return when {
        place == VehiclePlaceUi.NoLocation -> "车辆还没上报过位置"
        place == VehiclePlaceUi.NoKey -> "配好高德 Key 后显示地址"
        place == VehiclePlaceUi.Failed -> if (age != null) "地址获取失败 · 更新于 $age" else "地址获取失败"
        fromCache && age != null -> "上次记录 · 更新于 $age"
        fromCache -> "上次记录的位置"
        age != null -> "更新于 $age"
        else -> "位置更新时间未知"
    }
}

/**
 * The producer restarts only when one of the keys changes (hasCoordinates, hasKey, full, needMap,
 * retry, refreshKey, dark). latitude and longitude are not keys, so moving between two valid
 * positions does not by itself trigger a new lookup; the values seen are those captured when the
 * producer last started.
 */
@Composable
fun rememberVehiclePlace(
    runtime: AppRuntime,
    latitude: Double?,
    longitude: Double?,
    reportedAt: Long,
    seenAt: Long = 0L,
    full: Boolean = false,
    needMap: Boolean = true,
    retry: Int = 0,
    refreshKey: Int = 0,
): VehiclePlaceUi {
    val context = LocalContext.current
    // These are wrapped as State so saveVehiclePlace, which receives the State objects, reads the
    // latest timestamps even though the producer does not restart when they change.
    val reportedAtState = rememberUpdatedState(reportedAt)
    val seenAtState = rememberUpdatedState(seenAt)
    val hasKey = runtime.hasAmapKey()
    val dark = LocalAppColors.current.isDark
    val hasCoordinates = VehicleLocationRules.isValid(latitude, longitude)
    // Remembers the last retry and refreshKey seen by the producer, starting at -1. It is a plain
    // array, so writing to it triggers no recomposition, and it survives producer restarts.
    val manualGate = remember { intArrayOf(-1, -1) }
    // remember has no keys, so the memory seed is read once when this call enters composition;
    // later restarts reuse that same seed. It is dropped unless fitsCoords accepts it for the
    // current coordinates.
    val seeded = remember { VehiclePlaceMemory.get(full, dark)?.takeIf { it.fitsCoords(hasCoordinates, latitude, longitude) } }
    // The seed, if any, is shown immediately instead of Loading, so returning to the screen does
    // not flash a spinner.
    return produceState(
        initialValue = seeded ?: VehiclePlaceUi.Loading,
        hasCoordinates,
        hasKey,
        full,
        needMap,
        retry,
        refreshKey,
        dark,
    ) {
        // Every result that counts as fresh goes through here, so the memory slot for this size
        // and theme always holds the latest value.
        fun publish(place: VehiclePlaceUi) {
            value = place
            // 同时写入内存缓存。
            VehiclePlaceMemory.put(full, dark, place)
        }

        // 记下的 retry/refreshKey 比当前值小，说明要求了手动刷新；-1 表示首次进入，不算强刷。
        val prevManual = manualGate[0]
        // Example: on the first run prevManual is -1, so there is no force. If retry was 0 last
        // time and is now 1, the refresh is forced. An equal or lower value does not force.
        val forceManual = (prevManual >= 0 && prevManual < retry) || (manualGate[1] >= 0 && manualGate[1] < refreshKey)
        manualGate[0] = retry
        manualGate[1] = refreshKey
        // With no usable live coordinates the card can only show a remembered place or NoLocation.
        if (!VehicleLocationRules.isValid(latitude, longitude)) {
            // 没有有效坐标时，若种子缓存里已有地址和地图就直接沿用。
            val cached = seeded as? VehiclePlaceUi.Ready
            // cachedAt is filled in order: the seed's own cachedAt, then seenAt if positive, then
            // reportedAt if positive. This path sets value directly and does not write memory
            // back.
            if (!forceManual && cached?.address != null && cached.map != null) {
                value = cached.copy(cachedAt = cached.cachedAt ?: seenAt.takeIf { it > 0L } ?: reportedAt.takeIf { it > 0L })
                return@produceState
            }
            val lastPlace = withContext(Dispatchers.IO) { loadCachedVehiclePlace(context) }
            // The disk map is read only when a place record exists and the caller wants a map.
            val cachedMap = lastPlace?.takeIf { needMap }?.let { withContext(Dispatchers.IO) { loadCachedVehicleMap(context, full, dark) } }
            publish(
                if (lastPlace != null) {
                    // cachedAt is always set here (seenAt if positive, else reportedAt), which
                    // marks this Ready as a previous record for the subtitle.
                    VehiclePlaceUi.Ready(cachedMap, lastPlace.address, lastPlace.latitude, lastPlace.longitude, lastPlace.seenAt.takeIf { it > 0L } ?: lastPlace.reportedAt)
                } else {
                    VehiclePlaceUi.NoLocation
                },
            )
            return@produceState
        }
        // isValid has just passed, so these elvis exits only end the producer if a value is
        // missing anyway.
        val lat = latitude ?: return@produceState
        val lng = longitude ?: return@produceState
        // 缓存的 Ready 与当前坐标相距不超过 0.1 km 时直接复用；强制刷新时跳过。
        if (!forceManual) {
            // The seed is reused only with both a map and an address and within 0.1 km. For
            // example, a point 0.08 km away is reused and one 0.2 km away falls through to the
            // disk record. cachedAt is cleared because the coordinates are live.
            val cached = seeded as? VehiclePlaceUi.Ready
            if (cached?.map != null && cached.address != null &&
                VehicleLocationRules.distanceKm(cached.latitude, cached.longitude, lat, lng) <= 0.1
            ) {
                value = if (cached.cachedAt == null) cached else cached.copy(cachedAt = null)
                return@produceState
            }
        }
        // 先读磁盘缓存；地图只在与本次坐标对得上时复用。
        val stored = withContext(Dispatchers.IO) { loadCachedVehiclePlace(context) }
        // The stored record counts as the same place only when sameSpot says so; any change
        // invalidates both the stored map and the stored address below.
        val coordinatesChanged = !VehicleLocationRules.sameSpot(stored, lat, lng)
        // The disk map is reused only when a map is wanted, no refresh is forced, the spot is
        // unchanged and mapMatches confirms the map was drawn for these coordinates.
        val cachedMap =
            if (!needMap || forceManual || coordinatesChanged || !VehicleLocationRules.mapMatches(stored, lat, lng)) {
                null
            } else {
                withContext(Dispatchers.IO) { loadCachedVehicleMap(context, full, dark) }
            }
        if (!coordinatesChanged) {
            // The disk data is published before any network call so the card fills in at once; the
            // network path below may replace it.
            publish(VehiclePlaceUi.Ready(cachedMap, stored?.address, lat, lng))
            // 不需要地图时，有地址缓存就够了；没有 Key 时强制刷新也拉不到新地址。
            if ((!forceManual || !hasKey) && !needMap && stored?.address != null && !coordinatesChanged) return@produceState
            // Nothing is missing, so no network call is made.
            if (!forceManual && cachedMap != null && stored?.address != null) return@produceState
        }
        // Without a key nothing more can be fetched; NoKey replaces any partial Ready just
        // published.
        if (!hasKey) {
            publish(VehiclePlaceUi.NoKey)
            return@produceState
        }
        val key = runtime.amapKey()
        // 地址和地图分别按缺口拉取。
        val address = stored?.address?.takeIf { !coordinatesChanged && !forceManual }
            ?: withContext(Dispatchers.IO) { fetchVehicleAddress(key, lat, lng) }
            ?: stored?.address?.takeIf { !coordinatesChanged }
        // A map is fetched only when wanted and not already loaded from disk.
        val map = if (needMap && cachedMap == null) withContext(Dispatchers.IO) { fetchStaticMap(key, lat, lng, full, dark) } else null
        // The record is saved before publishing, and the latest reported and seen times are read
        // through the State objects.
        withContext(Dispatchers.IO) { saveVehiclePlace(context, lat, lng, address, full, map, dark, reportedAtState, seenAtState) }
        // Failed is published only when there is no map and no address at all; a Ready with just
        // one of them still counts.
        publish(if (map == null && cachedMap == null && address == null) VehiclePlaceUi.Failed else VehiclePlaceUi.Ready(map ?: cachedMap, address, lat, lng))
    }.value
}

/**
 * thumbSize is the target shortest side, in pixels, for thumbnail decoding. version is a local
 * counter: bumping it reruns the slot lookup and the thumbnail decode after a capture, a delete or
 * a refresh.
 */
@Composable
internal fun rememberParkingPhoto(runtime: AppRuntime, onMessage: (String) -> Unit = {}, thumbSize: Int = 240): ParkingPhotoState {
    val context = LocalContext.current
    // The launcher callback and the capture and remove lambdas outlive single compositions, so
    // they call onMessage through this updated reference.
    val liveOnMessage by rememberUpdatedState(onMessage)
    val version = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val source by runtime.parkingPhotoSource.collectAsState()
    val officialStatus by runtime.officialPhotoStatus.collectAsState()
    val vin = runtime.session.selectedVin
    // On a cancelled capture the pending photo is discarded. After a successful commit the version
    // is bumped so the thumbnail reloads. A commit that fails also discards and asks the user to
    // retry.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (!saved) ParkingPhotoStore.discard(context) else if (ParkingPhotoStore.commit(context)) {
            version.intValue += 1
            liveOnMessage("停车位已拍照")
        } else {
            ParkingPhotoStore.discard(context)
            liveOnMessage("照片没保存成功，请重试")
        }
    }

    val seenVersion = version.intValue
    // For the vehicle-side store, savedAt prefers a positive upload time and otherwise falls back
    // to the stored save time.
    val slot = remember(source, seenVersion, officialStatus, vin) {
        if (source == ParkingPhotoSource.OFFICIAL) {
            ParkingPhotoSlot(
                hasPhoto = OfficialParkingPhotoStore.hasPhoto(context, vin),
                savedAt = OfficialParkingPhotoStore.uploadTime(context, vin).takeIf { it > 0L }
                    ?: OfficialParkingPhotoStore.savedAt(context, vin),
            )
        } else {
            ParkingPhotoSlot(ParkingPhotoStore.hasPhoto(context), ParkingPhotoStore.savedAt(context))
        }
    }
    // The thumbnail already held in memory is used as the initial value, so a known photo appears
    // before the decode finishes.
    val thumbCached = remember(source, thumbSize, vin) {
        if (source == ParkingPhotoSource.OFFICIAL) OfficialThumbMemory.get(vin, thumbSize) else ParkingThumbMemory.get(thumbSize)
    }
    val thumb by produceState<Bitmap?>(thumbCached, source, version.intValue, officialStatus, thumbSize, vin) {
        val fetched = withContext(Dispatchers.IO) {
            if (source == ParkingPhotoSource.OFFICIAL) {
                // The stream is opened twice because the bounds pass consumes the first one.
                // runCatching turns any read or decode error into a null thumbnail.
                runCatching {
                    context.contentResolver.openInputStream(OfficialParkingPhotoStore.contentUri(context, vin))?.use { input ->
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeStream(input, null, bounds)
                        context.contentResolver.openInputStream(OfficialParkingPhotoStore.contentUri(context, vin))?.use { retry ->
                            val shortest = minOf(bounds.outWidth, bounds.outHeight)
                            // inSampleSize is the largest power of two not above shortest /
                            // thumbSize. Example: shortest 3000 with thumbSize 240 gives 12, then
                            // 8, so the decode is about 375 px. Shortest 100 gives 0, which is
                            // raised to 1.
                            val options = BitmapFactory.Options().apply { inSampleSize = if (shortest <= 0) 1 else Integer.highestOneBit(shortest / thumbSize).coerceAtLeast(1) }
                            BitmapFactory.decodeStream(retry, null, options)
                        }
                    }
                }.getOrNull()
            } else {
                val file = ParkingPhotoStore.file(context)
                if (file == null) {
                    // With no file, the cached bounds are cleared so a later photo is not sized
                    // from stale data.
                    ParkingPhotoStore.clearBounds()
                    null
                } else {
                    val modifiedAt = file.lastModified()
                    // The path, modification time, length and target size key the cached bounds,
                    // so the bounds pass is skipped until the file or the requested size changes.
                    val snapshot = ParkingPhotoStore.ParkingThumbSnapshot(file.absolutePath, modifiedAt, file.length(), thumbSize)
                    val bounds = ParkingPhotoStore.cachedBounds(snapshot) ?: ParkingPhotoStore.storeBounds(
                        snapshot,
                        BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            .also { options -> BitmapFactory.decodeFile(file.absolutePath, options) }
                            .let { options -> ParkingPhotoStore.ParkingThumbBounds(options.outWidth, options.outHeight) },
                    )
                    val shortest = minOf(bounds.width, bounds.height)
                    val options = BitmapFactory.Options().apply { inSampleSize = if (shortest <= 0) 1 else Integer.highestOneBit(shortest / thumbSize).coerceAtLeast(1) }
                    BitmapFactory.decodeFile(file.absolutePath, options)
                }
            }
        }
        // A null result is also written to memory, so a removed photo does not reappear as the
        // initial value next time.
        if (source == ParkingPhotoSource.OFFICIAL) OfficialThumbMemory.put(vin, thumbSize, fetched) else ParkingThumbMemory.put(thumbSize, fetched)
        value = fetched
    }
    // 车端来源且本地没有照片时，向车端刷新一次。
    LaunchedEffect(source, vin) { if (source == ParkingPhotoSource.OFFICIAL && !slot.hasPhoto) runtime.refreshOfficialPhoto(false) }
    // The lambdas capture the source current at build time; source is a key, so switching the
    // source rebuilds them. capture asks FileProvider for a content URI under the package's
    // fileprovider authority before launching the camera.
    return remember(thumb, slot, source, officialStatus, vin) { ParkingPhotoState(
        source = source,
        hasPhoto = slot.hasPhoto,
        savedAt = slot.savedAt,
        thumb = thumb,
        officialStatus = officialStatus,
        capture = {
            val file = ParkingPhotoStore.captureFile(context)
            val uri = runCatching { FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file) }.getOrNull()
            if (uri == null) liveOnMessage("拍照失败：创建照片文件出错")
            else if (runCatching { launcher.launch(uri) }.isFailure) {
                // The prepared capture is discarded because no camera app took the launch.
                ParkingPhotoStore.discard(context)
                liveOnMessage("没有找到可用的相机应用")
            }
        },
        remove = {
            // 车端来源只清车端照片，否则删除本地照片。
            if (source == ParkingPhotoSource.OFFICIAL) { runtime.deleteOfficialPhoto(); liveOnMessage("已清除车端照片") } else { ParkingPhotoStore.delete(context); liveOnMessage("已删除停车位照片") }
            version.intValue += 1
        },
        refresh = { version.intValue += 1 },
        refreshOfficial = { scope.launch { runtime.refreshOfficialPhoto(true) } },
        useSource = { next -> runtime.setParkingPhotoSource(next) },
    ) }
}

/**
 * The full view requests 350 and the card size requests 200, passed as a Double. Any exception
 * from the web call becomes null, which callers treat as no map.
 */
private suspend fun fetchStaticMap(
    key: String,
    lat: Double,
    lng: Double,
    full: Boolean,
    dark: Boolean,
): Bitmap? {
    val px = if (full) 350 else 200
    return runCatching {
        AmapWebApi.staticMap(
            key,
            lat,
            lng,
            px.toDouble(),
            dark,
        )
    }.getOrNull()
}
