/*
 * Renders the About page as one scrolling column. It shows a top bar, then a card with the
 * launcher icon, the app name and the version from runtime.currentVersion(), then a card with two
 * rows. Those rows only hand taps to the onDisclaimer and onPrivacy callbacks. Going back and
 * opening either page is left to the caller.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.R

/**
 * 关于：应用图标、名称与当前版本，下面是免责声明与隐私条款两个入口。
 */
@Composable
fun AboutScreen(runtime: AppRuntime, onBack: () -> Unit, onDisclaimer: () -> Unit, onPrivacy: () -> Unit) {
    val c = LocalAppColors.current
    // The status bar inset is applied before verticalScroll, so that offset stays fixed while the
    // content scrolls under it. The horizontal padding sits inside the scroll, so the cards line
    // up with the top bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        SettingsTopBar("关于", onBack)
        Spacer(Modifier.height(14.dp))

        SettingsCard {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // The icon has a null description, so screen readers skip it; the app name text
                // right below carries the meaning.
                Image(
                    painterResource(R.mipmap.ic_launcher),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(16.dp)),
                )
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.app_name), color = c.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text("版本 v${runtime.currentVersion()}", color = c.textSecondary, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        SettingsCard {
            ClickRow(
                title = "免责声明",
                subtitle = "使用前请认真阅读的全部条款",
                iconRes = R.drawable.ic_disclaimer,
                onClick = onDisclaimer,
            )
            ClickRow(
                title = "隐私条款",
                subtitle = "不收集、不上传，数据只在这台手机上",
                iconRes = R.drawable.ic_privacy,
                onClick = onPrivacy,
            )
        }
        Spacer(Modifier.height(24.dp))
        // Adds the navigation bar inset as a spacer of that height at the end, so the last card
        // can scroll clear of the system bar.
        Spacer(Modifier.navigationBarsPadding())
    }
}
