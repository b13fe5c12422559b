/*
 * Renders a scrollable privacy-terms page. It shows a top bar wired to onBack, a fixed intro card,
 * one card per entry of PrivacyText.SECTIONS, and a row that calls onOpenSource.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvibex.app.R

@Composable
fun PrivacyScreen(
    onBack: () -> Unit,
    onOpenSource: () -> Unit = {},
) {
    val colors = LocalAppColors.current
    // statusBarsPadding is applied before verticalScroll, so the status-bar inset stays fixed
    // while the content scrolls; the horizontal padding sits inside the scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(12.dp))
        SettingsTopBar("隐私条款", onBack)
        Spacer(Modifier.height(14.dp))

        SettingsCard {
            Text(
                text = "隐私不是选项，而是底线。图个吉利从第一行代码开始，就没打算拿走你的任何东西。",
                color = colors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
        }
        // Each entry is destructured into title and items, so SECTIONS elements must split into
        // two components; an empty SECTIONS renders no section cards.
        PrivacyText.SECTIONS.forEach { (title, items) ->
            Spacer(Modifier.height(12.dp))
            SettingsCard {
                Text(title, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                ClauseList(items)
            }
        }

        Spacer(Modifier.height(12.dp))
        // onOpenSource defaults to a no-op, so callers that omit it get a row that does nothing
        // when tapped.
        ClickRow(
            title = "开源协议与致谢",
            subtitle = "本项目所基于的开源项目与原作者",
            iconRes = R.drawable.ic_opensource,
            onClick = onOpenSource,
        )
        Spacer(Modifier.height(24.dp))
        // This zero-height spacer takes the navigation-bar inset as padding, letting the last row
        // scroll clear of the system navigation bar.
        Spacer(Modifier.navigationBarsPadding())
    }
}
