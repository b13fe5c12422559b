/*
 * Validates the entered speech keys. On success it saves them and calls forgetToken, then closes
 * the dialog; otherwise it puts the error text into failure.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import com.garvibex.app.journal.BaiduAsr

internal suspend fun checkBaiduAsrCredentials(
    runtime: AppRuntime,
    apiInput: MutableState<String>,
    secretInput: MutableState<String>,
    checking: MutableState<Boolean>,
    message: MutableState<String>,
    showAsrKey: MutableState<Boolean>,
    failure: MutableState<String>,
) {
    // A null result means the keys passed; any other value is the error text to show.
    val error = BaiduAsr.checkCredentials(apiInput.value, secretInput.value)
    // Cleared before branching, so checking ends on both outcomes.
    checking.value = false
    if (error == null) {
        runtime.setBaiduAsrKeys(apiInput.value, secretInput.value)
        BaiduAsr.forgetToken()
        message.value = "百度语音已配置，长按灵感球可以直接说话"
        showAsrKey.value = false
    } else {
        failure.value = error
    }
}
