/*
 * Builds the find-car page from runtime's status and location calibration flows. A valid reported
 * position drives the address text, the map and the navigation button. The map's drag callback and
 * LocationCalibratePanel both write the calibration back through runtime.setLocationCalibration.
 * Refresh and navigation run in helper coroutines that get the remembered counters and busy flags,
 * and the navigation mode dialog is composed outside the column.
 */
package com.garvibex.app.ui

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.LocationCalibrator
import com.garvibex.app.MapIntents
import com.garvibex.app.VehicleLocationRules
import kotlinx.coroutines.launch

/** 找车页：高德瓦片地图上的车标，导航到车、刷新位置、校准车标，以及车位照片入口。 */
@Composable
fun FindCarScreen(runtime: AppRuntime, onBack: () -> Unit, onOpenPhoto: () -> Unit, onMessage: (String) -> Unit) {
    val c = LocalAppColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val st by runtime.statusFlow.collectAsState()
    val calibration by runtime.locationCalibration.collectAsState()
    // These two counters are read by rememberVehiclePlace and FindCarMap and are also handed to
    // the refresh helpers.
    val retry = remember { mutableStateOf(0) }
    val recenterTick = remember { mutableStateOf(0) }
    val refreshing = remember { mutableStateOf(false) }
    val navPreparing = remember { mutableStateOf(false) }
    val navPicker = remember { mutableStateOf(false) }
    val calibrating = remember { mutableStateOf(false) }
    val lat = st?.latitude
    val lng = st?.longitude
    val valid = VehicleLocationRules.isValid(lat, lng)
    // The current time and the last time the location was seen are passed in; needMap is false,
    // and this page's map comes from FindCarMap.
    val place = rememberVehiclePlace(runtime, lat, lng, System.currentTimeMillis(), st?.locationSeenAt ?: 0L, needMap = false, retry = retry.value)
    val address = (place as? VehiclePlaceUi.Ready)?.address
    val photo = rememberParkingPhoto(runtime, onMessage)

    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 20.dp)) {
        ScreenTopBar(title = "找车", onBack = onBack)
        // Falls back from the address to raw coordinates, then to a no-position notice. The !!
        // here rely on isValid being true only for non-null coordinates.
        Text(
            address ?: if (valid) VehicleLocationRules.coordinateText(lat!!, lng!!) else "车辆还没上报过位置",
            color = c.textPrimary, fontSize = 13.sp,
        )
        Spacer(Modifier.height(8.dp))
        if (valid) {
            FindCarMap(
                lat!!, lng!!, recenterTick.value, calibrating.value,
                onDragEnd = { la, ln ->
                    // 拖到的位置与当前显示位置之差叠加到现有偏移上。
                    val (east, north) = LocationCalibrator.deltaEastNorth(lat, lng, la, ln)
                    runtime.setLocationCalibration(calibration.copy(east = calibration.east + east, north = calibration.north + north))
                },
                modifier = Modifier.fillMaxWidth().height(if (calibrating.value) 260.dp else 360.dp),
            )
        }
        // While calibrating, the map shrinks to 260 dp and the panel replaces the buttons and the
        // photo row. return@Column stops only the column, so the navigation dialog below is still
        // composed.
        if (calibrating.value) {
            LocationCalibratePanel(calibration, { runtime.setLocationCalibration(it) }, { calibrating.value = false })
            return@Column
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // navPreparing is set before launching, so a second tap is blocked at once; the helper
            // receives navPicker and navPreparing along with retry.
            TextButton(enabled = valid && !navPreparing.value, onClick = {
                navPreparing.value = true
                scope.launch { refreshAndOpenPicker(runtime, retry, navPreparing, navPicker) }
            }) { Text(if (navPreparing.value) "定位中" else "导航到车辆", color = c.accent) }
            TextButton(enabled = !refreshing.value, onClick = {
                refreshing.value = true
                scope.launch { refreshFindCar(context, runtime, retry, recenterTick, refreshing) }
            }) { Text(if (refreshing.value) "刷新中" else "刷新位置", color = c.accent) }
        }
        // Tapping the calibration summary switches the page into calibration mode.
        Text(
            LocationCalibrator.shortLabel(calibration),
            Modifier.clickable { calibrating.value = true }.padding(vertical = 8.dp),
            color = c.textSecondary, fontSize = 12.sp,
        )
        Row(Modifier.fillMaxWidth().clickable(onClick = onOpenPhoto).padding(vertical = 8.dp)) {
            // The thumbnail is turned into an ImageBitmap once per bitmap through remember(bmp).
            photo.thumb?.let { bmp ->
                Image(remember(bmp) { bmp.asImageBitmap() }, "车位照片", Modifier.size(56.dp), contentScale = ContentScale.Crop)
                Spacer(Modifier.size(10.dp))
            }
            Text(if (photo.hasPhoto) "车位照片" else "驻车拍照", color = c.accent, fontSize = 14.sp)
        }
    }

    // The dialog checks valid again because the position can turn invalid after the picker is
    // requested. The chosen mode goes to MapIntents.navigate, and a false return shows a toast.
    if (navPicker.value && valid) {
        NavModeDialog(address, onDismiss = { navPicker.value = false }) { mode ->
            navPicker.value = false
            if (!MapIntents.navigate(context, lat!!, lng!!, mode = mode)) {
                Toast.makeText(context, "没有找到可用的地图应用", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
