/*
 * Renders a settings screen where the user picks which quick-control actions, from the home-screen
 * widget and the control centre, need a second tap within a short window before they are sent. The
 * set of enabled commands lives in ConfirmActions storage. The screen holds a copy in Compose
 * state and re-reads it after every write, so the switches always show what was stored. One card
 * is built per group from ConfirmAction.groups(), plus bulk enable and disable chips.
 */
package com.garvibex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.ConfirmAction
import com.garvibex.app.ConfirmActions

@Composable
fun ConfirmSettingsScreen(onBack: () -> Unit) {
    val c = LocalAppColors.current
    // The application context is what every ConfirmActions read and write on this screen receives.
    val ctx = LocalContext.current.applicationContext
    // remember keeps this copy across recompositions without re-reading storage, so each handler
    // below must refresh it after writing.
    var enabled by remember { mutableStateOf(ConfirmActions.enabled(ctx)) }

    // System back goes to the same onBack callback as the top bar.
    BackHandler(onBack = onBack)

    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        SettingsTopBar("快捷控制再点一次", onBack)
        Spacer(Modifier.height(14.dp))

        SettingsCard {
            Text(
                "勾上的动作，在桌面小组件和控制中心里第一次点只会提示，3 秒内再点一次才真正下发。",
                color = c.textPrimary, fontSize = 13.sp, lineHeight = 19.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "默认一项都不勾：点一次就生效。这里只作用于桌面与控制中心，App 内的「控车二次确认」是另一套。",
                color = c.textSecondary, fontSize = 11.sp, lineHeight = 16.sp,
            )
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The "all on" chip is styled as active only while nothing is enabled. Its click
                // still works at any time.
                MiniAction("全部开启", enabled.isEmpty()) {
                    ConfirmActions.setAll(ctx, true); enabled = ConfirmActions.enabled(ctx)
                }
                // The "all off" chip is styled as active only once at least one command is
                // enabled. With an empty set, only the "all on" chip looks active.
                MiniAction("全部关闭", enabled.isNotEmpty()) {
                    ConfirmActions.setAll(ctx, false); enabled = ConfirmActions.enabled(ctx)
                }
            }
        }

        // Each element of groups() is destructured into a card title and its list of actions,
        // giving one card per group.
        ConfirmAction.groups().forEach { (group, list) ->
            Spacer(Modifier.height(14.dp))
            SettingsCard(group) {
                // The spacer goes only between rows, so the first row sits flush with the card
                // header.
                list.forEachIndexed { i, action ->
                    if (i > 0) Spacer(Modifier.height(10.dp))
                    ConfirmActionRow(
                        title = action.title,
                        checked = action.command in enabled,
                    ) { on ->
                        ConfirmActions.setEnabled(ctx, action.command, on)
                        // The whole set is re-read rather than patched locally, so the state
                        // matches storage after the write.
                        enabled = ConfirmActions.enabled(ctx)
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        Text(
            "提示：确认窗口很短，过了就要重新点两下。车在地库信号差时，开得越多，操作越慢。",
            color = c.textSecondary, fontSize = 11.sp, lineHeight = 16.sp,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * The whole row is clickable and passes the negated checked value, while the Switch calls the same
 * callback directly. Both paths report the new desired state.
 */
@Composable
private fun ConfirmActionRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    val c = LocalAppColors.current
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = c.textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White, checkedTrackColor = c.accent,
                uncheckedThumbColor = Color.White, uncheckedTrackColor = c.barTrack,
            ),
        )
    }
}

/**
 * The active flag changes only the text colour and weight. Clicking stays enabled either way.
 */
@Composable
private fun MiniAction(label: String, active: Boolean, onClick: () -> Unit) {
    val c = LocalAppColors.current
    // An Int argument is a percent of the size, so 50 rounds the ends fully into a pill.
    val shape = RoundedCornerShape(50)
    Text(
        label,
        color = if (active) c.textPrimary else c.textSecondary,
        fontSize = 12.sp,
        fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
        modifier = Modifier.clip(shape).background(c.chipBg).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
