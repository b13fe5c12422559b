/*
 * Holds fixed composable labels for dialog buttons, titles and text fields, each drawing a Chinese
 * string tinted from the colour set in LocalAppColors. Each lambda is one stored value, so every
 * composition reuses the same instance. Button labels are RowScope extensions, so they fit a
 * button's row content, while titles and field labels are plain composables.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// HomeScreen 中使用的无状态 Text 内容 lambda
internal object HomeDialogLabels {
    /**
     * The colour is read from LocalAppColors when the label composes, so it follows whichever
     * colours the nearest provider supplies.
     */
    internal val saveButton: @Composable RowScope.() -> Unit = {
        Text("保存", color = LocalAppColors.current.accent)
    }
    internal val cancelButton: @Composable RowScope.() -> Unit = {
        Text("取消", color = LocalAppColors.current.textSecondary)
    }

    internal val customCarNameLabel: @Composable () -> Unit = {
        Text("自定义车名", color = LocalAppColors.current.textPrimary)
    }
    internal val carNameHint: @Composable () -> Unit = {
        Text("如：小零", color = LocalAppColors.current.textSecondary)
    }
    internal val pinCancelButton: @Composable RowScope.() -> Unit = {
        Text("取消", color = LocalAppColors.current.textSecondary)
    }

    internal val passwordPrompt: @Composable () -> Unit = {
        Text("输入控车密码", color = LocalAppColors.current.textPrimary)
    }
    internal val closeButton: @Composable RowScope.() -> Unit = {
        Text("关闭", color = LocalAppColors.current.accent)
    }

    /**
     * This is the only label with an explicit size (17 sp). The others keep the surrounding text
     * style's size.
     */
    internal val vehicleHealthTitle: @Composable () -> Unit = {
        Text("车辆健康", color = LocalAppColors.current.textPrimary, fontSize = 17.sp)
    }
    internal val editorSaveButton: @Composable RowScope.() -> Unit = {
        Text("保存", color = LocalAppColors.current.accent)
    }
    internal val editorCancelButton: @Composable RowScope.() -> Unit = {
        Text("取消", color = LocalAppColors.current.textSecondary)
    }

    internal val customControlButtonLabel: @Composable () -> Unit = {
        Text("自定义控车按钮", color = LocalAppColors.current.textPrimary)
    }
}
