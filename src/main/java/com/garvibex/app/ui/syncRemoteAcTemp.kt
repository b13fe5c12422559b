/*
 * Reconciles a locally edited AC temperature draft with each report from the car, always recording
 * the report, even null, as the last seen value.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState

/** 车端同步空调温度：车端温度与草稿一致或发生变化时清除草稿，并记录最新车端温度 */
fun syncRemoteAcTemp(
    remoteAcTemp: Int?,
    pendingAcTempDraft: MutableState<Int?>,
    lastRemoteAcTemp: MutableState<Int?>,
) {
    val draft = pendingAcTempDraft.value
    if (draft != null) {
        if (remoteAcTemp != null && remoteAcTemp == draft) pendingAcTempDraft.value = null
        else if (remoteAcTemp != null) {
            val last = lastRemoteAcTemp.value
            // Example: with draft 24 and last 22, a report of 22 keeps the draft and 23 clears it.
            if (last == null || remoteAcTemp != last) pendingAcTempDraft.value = null
        }
    }
    lastRemoteAcTemp.value = remoteAcTemp
}
