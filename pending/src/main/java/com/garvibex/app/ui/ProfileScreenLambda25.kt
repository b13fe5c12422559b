/*
 * Bundles every state object and callback the profile screen uses into a function value that has
 * the shape of a composable: it takes a Composer and a changed mask. Nothing is stored or
 * transformed here. Each invoke replays the captured fields into ProfileScreenContent together
 * with the composer and mask it received, so this field list must stay in step with
 * ProfileScreenContent's parameters.
 */
package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.garvibex.app.AppUpdateInfo

import kotlinx.coroutines.CoroutineScope

internal class ProfileScreenLambda25(
    val runtime: AppRuntime,
    val scope: CoroutineScope,
    val context: Context,
    val onPick: (Uri?) -> Unit,
    val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    val onAction: () -> Unit,
    val showAvatarPicker: MutableState<Boolean>,
    val customBitmap: MutableState<Bitmap?>,
    val avatarRaw: MutableState<String?>,
    val checkingUpdate: MutableState<Boolean>,
    val checkFailed: MutableState<Boolean>,
    val avatarChoice: State<String>,
    val pendingUpdate: MutableState<AppUpdateInfo?>,
    val updateDownloadError: MutableState<String?>,
    val updateProgress: MutableState<Float?>,
    val updateDownloading: MutableState<Boolean>,
    val showUpdateDialog: MutableState<Boolean>,
) : (Composer?, Int) -> Unit {
    /**
     * composer and changed come from whoever calls this function value and are passed through
     * untouched.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        // Every argument is named, so reordering ProfileScreenContent's parameters cannot silently
        // swap the several MutableState<Boolean> values.
        ProfileScreenContent(
            runtime = runtime,
            scope = scope,
            context = context,
            onPick = onPick,
            imagePicker = imagePicker,
            onAction = onAction,
            showAvatarPicker = showAvatarPicker,
            customBitmap = customBitmap,
            avatarRaw = avatarRaw,
            checkingUpdate = checkingUpdate,
            checkFailed = checkFailed,
            avatarChoice = avatarChoice,
            pendingUpdate = pendingUpdate,
            updateDownloadError = updateDownloadError,
            updateProgress = updateProgress,
            updateDownloading = updateDownloading,
            showUpdateDialog = showUpdateDialog,
            composer = composer,
            changed = changed,
        )
    }
}
