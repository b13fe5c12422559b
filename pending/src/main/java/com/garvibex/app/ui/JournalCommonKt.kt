/*
 * Keeps one empty box content lambda, so boxes that draw nothing share a single instance.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

// 空的 Box 内容 lambda
internal object `ComposableSingletons$JournalCommonKt` {
    internal val emptyBoxContent: @Composable BoxScope.() -> Unit = { }
}
