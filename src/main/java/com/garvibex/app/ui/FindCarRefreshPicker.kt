/*
 * Refreshes runtime status and ignores any failure, then bumps the retry counter and replaces the
 * preparing flag with an open picker.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

/** 刷新最新状态并打开导航选择窗口；刷新失败也照常打开。 */
internal suspend fun refreshAndOpenPicker(
    runtime: AppRuntime,
    retry: MutableState<Int>,
    navPreparing: MutableState<Boolean>,
    navPicker: MutableState<Boolean>,
) {
    runCatching { runtime.refreshStatus() }
    retry.value = retry.value + 1
    navPreparing.value = false
    navPicker.value = true
}
