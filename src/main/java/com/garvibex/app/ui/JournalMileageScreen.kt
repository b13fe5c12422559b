/*
 * Renders the mileage page. A segmented control picks a KmRange, the journal builds a point series
 * for that range, and MileageSeries reduces the series to a total, an average and a peak for the
 * stat row and the line chart. A second section lists the last 14 days that had driving. Both
 * lists are keyed in remember, so they are recomputed only when the journal data state or the
 * chosen range changes.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.journal.CostStats
import com.garvibex.app.journal.KmRange
import com.garvibex.app.journal.MileageSeries

/** 里程页：按 日/周/月/年 看记下的行驶公里，下面是近 14 天逐日明细。 */
@Composable
fun JournalMileageScreen(runtime: AppRuntime, onBack: () -> Unit) {
    val c = LocalAppColors.current
    val journal = runtime.journal
    // 读一次数据状态，记下新里程时本页跟着重算
    val data by journal.data
    var range by remember { mutableStateOf(KmRange.DAY) }
    // Keyed on both data and range, so switching tabs or recording new mileage rebuilds the
    // series, while other recompositions reuse it.
    val points = remember(data, range) { journal.kmSeries(range) }
    // Drops days with zero km and reverses the order recentKm returns, so the section header
    // counts only days that had driving.
    val recent = remember(data) { journal.recentKm().filter { it.km > 0 }.reversed() }
    val peak = MileageSeries.peak(points)

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 18.dp),
    ) {
        JournalTopBar("行驶里程", onBack)
        Spacer(Modifier.height(16.dp))
        // The segments follow KmRange.entries order, so the selected index is the range's ordinal
        // and a tapped index maps straight back to an entry.
        JournalSegmented(KmRange.entries.map { it.label }, range.ordinal, { range = KmRange.entries[it] })
        Spacer(Modifier.height(12.dp))
        JournalCard {
            Row {
                JournalStat(formatKm(MileageSeries.total(points)) + " km", "合计", Modifier.weight(1f))
                JournalStat(formatKm(MileageSeries.average(points)) + " km", "每${range.label}平均", Modifier.weight(1f))
                // Without a peak, the value shows -- and the label stays plain 最多.
                JournalStat(peak?.let { formatKm(it.km) + " km" } ?: "--", "最多" + (peak?.let { " · ${it.label}" } ?: ""), Modifier.weight(1f))
            }
            Spacer(Modifier.height(14.dp))
            // Chart values are scaled to the peak: with an 80 km peak, a 20 km point plots at
            // 0.25. With no peak, or a zero peak, every point plots at 0 and nothing is divided by
            // zero.
            val top = peak?.km ?: 0.0
            JournalLineChart(
                values = points.map { if (top > 0) (it.km / top).toFloat() else 0f },
                labels = points.map { it.label },
            )
        }
        Spacer(Modifier.height(18.dp))
        JournalSection("近 14 天", "${recent.size} 天有行驶") {
            Column {
                if (recent.isEmpty()) JournalEmpty("还没有记下行驶里程")
                recent.forEach { d ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                        Text(CostStats.dayLabel(d.date), color = c.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Text(formatKm(d.km) + " km", color = c.textPrimary, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
