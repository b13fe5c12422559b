/*
 * Three possible outcomes of an update check; only Newer carries the found AppUpdateInfo.
 */
package com.garvibex.app

sealed interface UpdateCheckResult {
    data object UpToDate : UpdateCheckResult
    data class Newer(val info: AppUpdateInfo) : UpdateCheckResult
    data object Failed : UpdateCheckResult
}
