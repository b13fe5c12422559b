/*
 * Imports a picked image as the custom avatar. If the import fails, a short toast asks for another
 * image and no state changes.
 */
package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

private suspend fun pickImage(
    context: Context,
    uri: Uri,
    runtime: AppRuntime,
    customBitmap: MutableState<Bitmap?>,
    avatarRaw: MutableState<String?>,
    showAvatarPicker: MutableState<Boolean>,
) {
    val imported = AvatarStore.import(context, uri)
    if (!imported) {
        Toast.makeText(context, "这张图读不出来，换一张试试", Toast.LENGTH_SHORT).show()
    } else {
        setCustomBitmap(customBitmap, runtime.reloadCustomAvatar())
        setAvatarRaw(avatarRaw, "custom")
        // Reads the choice back from the state so the runtime saves exactly the value just
        // written.
        runtime.setAvatarChoiceRaw(getAvatarRaw(avatarRaw))
        setShowAvatarPicker(showAvatarPicker, false)
    }
}
