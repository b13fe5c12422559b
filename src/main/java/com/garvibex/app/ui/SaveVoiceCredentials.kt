/*
 * Checks the entered key pair, clears the checking flag, and then either saves the pair or reports
 * the error.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

import com.garvibex.app.journal.BaiduAsr

/** 校验凭据：通过则保存，失败则显示错误信息。 */
internal suspend fun saveVoiceCredentials(
    apiInput: MutableState<String>,
    secretInput: MutableState<String>,
    checking: MutableState<Boolean>,
    error: MutableState<String?>,
    onSaved: (String, String) -> Unit,
) {
    // A null result means the check passed; any non-null string is shown as the error. In both
    // cases checking is reset first.
    val err = BaiduAsr.checkCredentials(apiInput.value, secretInput.value)
    checking.value = false
    if (err == null) {
        onSaved(apiInput.value, secretInput.value)
    } else error.value = err
}
