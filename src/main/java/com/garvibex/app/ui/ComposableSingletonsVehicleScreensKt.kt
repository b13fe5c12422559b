/*
 * Holds two reusable Compose row contents for buttons: a 16 dp refresh icon, a 6 dp gap and a
 * "retry read" label, or just a "query again" label.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As vals of an object, each lambda is built once, and the same instance is handed to every button
 * that uses it.
 */
object ComposableSingletonsVehicleScreensKt {

    /** 按钮内容：刷新图标 + 「重试读取」。 */
    internal val retryReadContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("重试读取")
    }

    /** 按钮内容：「重新查询」。 */
    internal val requeryContent: @Composable RowScope.() -> Unit = {
        Text("重新查询")
    }
}
