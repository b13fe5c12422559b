/*
 * Builds the small pieces of the home screen: round quick-control buttons and a bottom-sheet shell
 * with a title. QuickButton and EditButton both draw through the private QuickButtonFrame. The
 * frame lays out a 52dp tinted circle above a one-line label and handles the click. The two public
 * buttons only choose the background colour, whether the click is enabled and what goes inside the
 * circle. SheetShell wraps caller content in a ModalBottomSheet with a fixed title and padding.
 * All colours are read from LocalAppColors.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.OwnershipStats

// 首页的小部件：快捷控制按钮、编辑按钮、底部弹层框与里程文字。

/** 快捷控制按钮：圆形图标 + 名称；[active] 为 true 时高亮，下发中显示转圈。 */
@Composable
internal fun QuickButton(label: String, iconRes: Int, busy: Boolean, active: Boolean?, onClick: () -> Unit) {
    val c = LocalAppColors.current
    // active is nullable, and only true gives the highlighted background and accent tint; false
    // and null look the same. While busy, the frame disables the click so a second tap cannot send
    // another command.
    QuickButtonFrame(label, if (active == true) c.iconBgActive else c.quickButtonBg, !busy, onClick) {
        if (busy) {
            // The spinner replaces the icon while the command is in flight, so the circle keeps
            // its size and the row does not shift.
            CircularProgressIndicator(Modifier.size(20.dp), color = c.accent, strokeWidth = 2.dp)
        } else {
            Icon(painterResource(iconRes), label, Modifier.size(24.dp), if (active == true) c.accent else c.textPrimary)
        }
    }
}

/** 快捷控制行末的编辑按钮。 */
@Composable
internal fun EditButton(onClick: () -> Unit) {
    val c = LocalAppColors.current
    // The edit button has no busy state and is always enabled.
    QuickButtonFrame("编辑", c.quickButtonBg, true, onClick) {
        Icon(Icons.Filled.Edit, "编辑", Modifier.size(22.dp), c.textSecondary)
    }
}

/**
 * Shared frame for both button kinds. The icon slot is drawn centred inside the circle, and the
 * label always uses the secondary text colour, whatever the button's state.
 */
@Composable
private fun QuickButtonFrame(label: String, bg: Color, enabled: Boolean, onClick: () -> Unit, icon: @Composable () -> Unit) {
    val c = LocalAppColors.current
    // The clip comes before clickable, so the touch ripple is bounded by the circle shape.
    Column(
        Modifier.clip(CircleShape).clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(52.dp).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) { icon() }
        Spacer(Modifier.height(6.dp))
        // maxLines = 1 keeps long labels on one line so every cell in the row has the same height.
        Text(label, color = c.textSecondary, fontSize = 11.sp, maxLines = 1)
    }
}

/** 底部弹层框：标题 + 内容。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SheetShell(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val c = LocalAppColors.current
    // The sheet only reports a dismiss request through onDismiss; the caller must stop composing
    // SheetShell to actually close it.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.dialogBg) {
        Column(Modifier.padding(start = 22.dp, end = 22.dp, bottom = 28.dp)) {
            Text(title, color = c.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            // Content runs in ColumnScope, so callers can use weight and align modifiers directly.
            content()
        }
    }
}

