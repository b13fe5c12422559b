/*
 * Shows a dialog for choosing how often the app checks for updates. It reads the current mode and
 * last check time from the runtime and shows a status line built by UpdateCheckPolicy.statusText.
 * Below that, it lists every UpdateCheckMode entry as a row, and the row equal to the current mode
 * is marked. Tapping a row saves the mode, reports a confirmation through onSelected, then closes
 * the dialog through onDismiss.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.UpdateCheckMode
import com.garvibex.app.UpdateCheckPolicy

@Composable
fun UpdateCheckModeDialog(runtime: AppRuntime, onDismiss: () -> Unit, onSelected: (String) -> Unit = {}) {
    val colors = LocalAppColors.current
    val mode = runtime.updateCheckMode()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("关闭", color = colors.textSecondary)
            }
        },
        title = {
            Text("设置更新频率", color = colors.textPrimary)
        },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    UpdateCheckPolicy.statusText(mode, runtime.lastUpdateCheckAt(), System.currentTimeMillis()) +
                        "\n只在打开 App 时判断一次，不会后台定时联网；无论选哪档，都可以随时手动检查。",
                    color = colors.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
                Spacer(Modifier.height(12.dp))
                UpdateCheckMode.entries.forEach { item ->
                    SettingOptionRow(item.label, item.desc, mode == item) {
                        runtime.setUpdateCheckMode(item)
                        // OFF gets a message that points the user to manual checking; every other
                        // mode echoes its own label.
                        onSelected(if (item == UpdateCheckMode.OFF) "已关闭自动检测，之后请在「检查更新」那一行手动查" else "已设为${item.label}检测一次")
                        // Runs after saving and reporting, so any selection also closes the
                        // dialog.
                        onDismiss()
                    }
                }
            }
        },
        containerColor = colors.panelBg
    )
}
