/*
 * Shows an alert dialog that lists every NavMode with its label and hint, headed by the address
 * when one is given. Tapping a row calls onConfirm with that mode. The dialog does not close
 * itself, so the caller must hide it. There is no confirm button, because choosing a row is the
 * confirmation; 取消 and an outside dismiss both call onDismiss.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garvibex.app.NavMode

/** 导航到车辆：选步行 / 骑行 / 驾车。 */
@Composable
fun NavModeDialog(
    address: String?,
    onDismiss: () -> Unit,
    onConfirm: (NavMode) -> Unit,
) {
    val c = LocalAppColors.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("怎么去车那儿", color = c.textPrimary) },
        text = {
            Column {
                // The address line is left out when address is null.
                if (address != null) Text(address, color = c.textSecondary, fontSize = 12.sp)
                // Rows appear in NavMode.entries order, and each whole row is the tap target.
                NavMode.entries.forEach { mode ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onConfirm(mode) }
                            .padding(vertical = 10.dp),
                    ) {
                        Text(mode.label, color = c.textPrimary, fontSize = 15.sp)
                        Text(mode.hint, color = c.textSecondary, fontSize = 11.sp)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = c.accent) } },
    )
}
