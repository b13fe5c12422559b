/*
 * Asks the runtime to refresh the official parking photo, passing true.
 */
package com.garvibex.app.ui

suspend fun refreshOfficialParkingPhoto(runtime: AppRuntime) {
    runtime.refreshOfficialPhoto(true)
}
