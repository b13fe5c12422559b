/*
 * Renders the scrolling disclaimer page: a top bar wired to onBack, a fixed header card, one card
 * per entry of DisclaimerText.SECTIONS, then a closing card. Each section's clauses are drawn by
 * ClauseRow and numbered from 1.
 */
package com.garvibex.app.ui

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 免责声明 —— 全文页面，条款分节取自 DisclaimerText.SECTIONS。
 */
@Composable
fun DisclaimerScreen(onBack: () -> Unit) {
    val c = LocalAppColors.current

    // Because statusBarsPadding comes before verticalScroll, the top inset stays outside the
    // scrolling area. The horizontal padding comes after it, so it pads the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        SettingsTopBar("免责声明", onBack)
        Spacer(Modifier.height(14.dp))

        // 头部主声明
        SettingsCard {
            Text(
                "第三方吉利控车软件（图个吉利）免责声明",
                color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                lineHeight = 20.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "尊敬的用户，在使用本软件前，请您认真阅读并完全同意以下全部条款。" +
                    "您下载、安装、使用本软件，即代表您已充分知晓、理解并自愿接受本免责声明所有内容。",
                color = c.textSecondary, fontSize = 12.sp, lineHeight = 19.sp,
            )
        }

        // Each section card gets a 12dp spacer above it. If SECTIONS is empty, the header card is
        // followed directly by the closing card.
        DisclaimerText.SECTIONS.forEach { section ->
            Spacer(Modifier.height(12.dp))
            SettingsCard {
                Text(
                    section.title,
                    color = c.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(8.dp))
                // Numbering restarts at 1 in every section. Spacers go only between items, so the
                // first clause sits 8dp below the title, and an empty items list leaves just the
                // title.
                section.items.forEachIndexed { i, item ->
                    if (i > 0) Spacer(Modifier.height(7.dp))
                    ClauseRow(i + 1, item)
                }
            }
        }

        // 尾注
        Spacer(Modifier.height(12.dp))
        SettingsCard {
            Text(
                "凡使用本软件，即视为已完全知悉风险并自愿全部免责。",
                color = c.textPrimary, fontSize = 12.5.sp, fontWeight = FontWeight.Medium,
                lineHeight = 19.sp,
            )
        }

        Spacer(Modifier.height(24.dp))
        // This spacer's height is only the bottom navigation inset, so the last card clears the
        // navigation bar when scrolled to the end.
        Spacer(Modifier.navigationBarsPadding())
    }
}

/**
 * Draws a number followed by its text in the secondary colour, both at 12sp with a 19sp line
 * height.
 */
@Composable
fun ClauseRow(index: Int, text: String) {
    val c = LocalAppColors.current
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text("$index.", color = c.textSecondary, fontSize = 12.sp, lineHeight = 19.sp)
        Spacer(Modifier.width(6.dp))
        // weight(1f) gives the text all the width the number leaves, so wrapped lines stay
        // indented past the number instead of running under it.
        Text(text, color = c.textSecondary, fontSize = 12.sp, lineHeight = 19.sp, modifier = Modifier.weight(1f))
    }
}

/** 编号条款列表：每条一行 [ClauseRow]，从 1 起编号，条与条之间隔 7dp。 */
@Composable
fun ClauseList(items: List<String>) {
    items.forEachIndexed { i, item ->
        if (i > 0) Spacer(Modifier.height(7.dp))
        ClauseRow(i + 1, item)
    }
}
