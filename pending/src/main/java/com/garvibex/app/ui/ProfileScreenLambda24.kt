/*
 * Turns a picked image Uri into a plain function value. The constructor captures the scope,
 * context, runtime and avatar states, and each invoke passes them with the Uri to
 * handlePickedImage.
 */
package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class ProfileScreenLambda24(
    val scope: CoroutineScope,
    val context: Context,
    val runtime: AppRuntime,
    val customBitmap: MutableState<Bitmap?>,
    val avatarRaw: MutableState<String?>,
    val showAvatarPicker: MutableState<Boolean>,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        handlePickedImage(scope = scope, context = context, runtime, customBitmap, avatarRaw, showAvatarPicker, uri)
    }
}
