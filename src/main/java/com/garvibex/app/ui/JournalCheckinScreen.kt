package com.garvibex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.journal.City
import com.garvibex.app.journal.CityCatalog
import com.garvibex.app.journal.JournalDates

/** 足迹页：地图、搜城市打卡或加入心愿单，下面是已点亮与想去的城市。 */
@Composable
fun JournalCheckinScreen(runtime: AppRuntime, onBack: () -> Unit) {
    val c = LocalAppColors.current
    val context = LocalContext.current
    val journal = runtime.journal
    val data by journal.data
    var query by remember { mutableStateOf("") }
    val results = remember(query) { CityCatalog.search(query) }
    val checkedIds: Set<CityId> = data.checkins.map { it.id }.toSet()
    val wishedIds: Set<CityId> = data.wishes.map { it.id }.toSet()
    val onPick: (City) -> Unit = { city ->
        if (journal.checkin(city)) {
            query = ""
            toast(context, "已点亮${city.name}")
        }
    }
    val onWish: (City) -> Unit = { city -> if (journal.addWish(city)) toast(context, "${city.name} 已加入心愿单") }

    LazyColumn(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 22.dp)) {
        item {
            Spacer(Modifier.height(18.dp))
            JournalTopBar("足迹", onBack)
            Spacer(Modifier.height(12.dp))
            Text(
                "已点亮 ${data.cityCount} 座城市 · ${data.provinceCount} 个省份 · 心愿单 ${data.wishCount} 座",
                color = c.textSecondary, fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            FootprintMap(data.checkins, Modifier.fillMaxWidth().height(200.dp), false, data.wishes)
            Spacer(Modifier.height(12.dp))
            JournalInput(query, { query = it }, "搜城市或省份，点一下打卡", Modifier.fillMaxWidth())
            Spacer(Modifier.height(6.dp))
        }
        items(
            count = results.size,
            key = CityPickerKeyLambda({ it.id }, results),
            contentType = CityPickerContentTypeLambda({ CityPickerNullKey(it) }, results),
        ) { CityPickerItemContent(results, checkedIds, wishedIds, onPick, c, onWish)(this, it) }
        item {
            Spacer(Modifier.height(14.dp))
            JournalSection("已点亮", "${data.checkins.size} 座") {
                Column {
                    if (data.checkins.isEmpty()) JournalEmpty("还没有点亮任何城市")
                    data.checkins.forEach { ck ->
                        PlaceRow(ck.name, ck.province + " · " + JournalDates.shortLabel(ck.date), "移除") {
                            journal.removeCheckin(ck.id)
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            JournalSection("心愿单", "${data.wishes.size} 座") {
                Column {
                    if (data.wishes.isEmpty()) JournalEmpty("想去的城市，搜到后点「想去」")
                    data.wishes.forEach { w ->
                        PlaceRow(w.city, w.province, "去打卡") { journal.fulfillWish(w.id) }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun PlaceRow(title: String, sub: String, action: String, onAction: () -> Unit) {
    val c = LocalAppColors.current
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = c.textPrimary, fontSize = 14.sp)
            Text(sub, color = c.textSecondary, fontSize = 11.sp)
        }
        Spacer(Modifier.width(8.dp))
        Text(action, color = c.accent, fontSize = 12.sp, modifier = Modifier.clickable(onClick = onAction))
    }
}
