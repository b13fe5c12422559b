/*
 * Builds a scrollable settings-style page that credits the project this app is built on and shows
 * its license, donation and usage-scope clauses as a column of cards. The back action in the top
 * bar calls onBack, and the support row at the bottom calls onSupport, which does nothing by
 * default. The three clause cards each call a private ColumnScope helper that hands the current
 * column scope to ComposableSingletonsOpenSourceScreen, so the clause text is laid out directly
 * inside the card's column. Only the project-link row acts on its own, by launching a view intent
 * through the composition's context.
 */
package com.garvibex.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.R

/**
 * 开源协议与致谢页面。
 */
@Composable
fun OpenSourceScreen(onBack: () -> Unit, onSupport: () -> Unit = {}) {
    // Text colors for the cards come from this app-wide color set, so the page follows whatever
    // palette LocalAppColors provides.
    val c = LocalAppColors.current
    val context = LocalContext.current
    // Modifier order matters here: the status-bar inset is applied outside the scroll area, so
    // content never scrolls under the status bar. The horizontal padding comes after
    // verticalScroll, so it pads the scrolled content rather than the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(12.dp))
        SettingsTopBar("开源协议与致谢", onBack)
        Spacer(Modifier.height(14.dp))

        SettingsCard(
            content = {
                Text(
                    "图个吉利不是从零写起的。正是站在巨人的肩膀上，才有了今天这个能每天顺手用一用的 App。",
                    color = c.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp
                )
            }
        )

        Spacer(Modifier.height(12.dp))

        SettingsCard(
            title = "原项目",
            content = {
                InfoRow("项目名称", "吉利智控（leapauto）")
                Spacer(Modifier.height(8.dp))
                InfoRow("原作者", "example-author")
                Spacer(Modifier.height(10.dp))
                ClickRow(
                    title = "打开项目地址",
                    subtitle = "https://git.example/example-author/example-app",
                    iconRes = R.drawable.ic_opensource,
                    onClick = remember(context) {
                        {
                            // If no app can open the link, startActivity throws. runCatching
                            // swallows that failure, so the tap does nothing instead of crashing
                            // the screen.
                            runCatching {
                                // FLAG_ACTIVITY_NEW_TASK lets the launch succeed even when the
                                // context in use is not an Activity.
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("https://git.example/example-author/example-app"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                            // Without this trailing Unit, the lambda would return runCatching's
                            // Result, and the remembered value would not be a plain () -> Unit
                            // click handler.
                            Unit
                        }
                    },
                )
            }
        )

        Spacer(Modifier.height(12.dp))

        SettingsCard(
            title = "致谢",
            content = {
                Text(
                    "原作者凭一己之力啃下了吉利车云协议的梳理、BLE 无感蓝牙钥匙与国密鉴权这些难度极高的工作，还把整套成果完整地开源出来。代码结构干净、接口注释详尽，连车型差异和信号边界都交代得清清楚楚 —— 这份工程完成度和分享精神，都值得一句由衷的佩服。图个吉利所做的，只是在这套扎实的底座上，按自己的用车习惯把界面和交互重做了一遍罢了。",
                    color = c.textSecondary, fontSize = 12.sp, lineHeight = 19.sp
                )
            }
        )

        Spacer(Modifier.height(12.dp))

        SettingsCard(
            title = "协议与署名",
            content = { LicenseNoticeSection() },
        )

        Spacer(Modifier.height(12.dp))
        SettingsCard(
            title = "免费与支持",
            content = { MonetizationSection() },
        )

        Spacer(Modifier.height(12.dp))
        SettingsCard(
            title = "使用范围（请务必遵守）",
            content = { UsageScopeSection() },
        )

        Spacer(Modifier.height(12.dp))

        // This row sits outside any card. When the caller keeps the default onSupport, tapping it
        // does nothing.
        ClickRow(
            title = "支持开发者",
            subtitle = "如果图个吉利帮到了你，可以请作者喝杯咖啡",
            iconRes = R.drawable.ic_support,
            onClick = onSupport,
        )

        Spacer(Modifier.height(24.dp))
        // An empty Spacer with navigationBarsPadding takes the height of the bottom navigation
        // inset, so the last row can scroll clear of the navigation bar.
        Spacer(Modifier.navigationBarsPadding())
    }
}

// 三张条款卡的正文，条款文字在 ComposableSingletonsOpenSourceScreen。
@Composable
private fun ColumnScope.LicenseNoticeSection() = ComposableSingletonsOpenSourceScreen.licenseClauses(this)

@Composable
private fun ColumnScope.MonetizationSection() = ComposableSingletonsOpenSourceScreen.donationClauses(this)

@Composable
private fun ColumnScope.UsageScopeSection() = ComposableSingletonsOpenSourceScreen.distributionClauses(this)
