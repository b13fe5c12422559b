/*
 * Imports a chosen image as a custom car model in a coroutine, holding the busy flag while it
 * runs. It then reloads the custom model on success and shows a short message describing the
 * result.
 */
package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 在协程里导入所选图片，成功后刷新预览，完事再弹提示。
private fun carAppearancePickImage(
    scope: CoroutineScope,
    rt: AppRuntime,
    context: Context,
    busy: MutableState<Boolean>,
    custom: MutableState<Bitmap?>,
    uri: Uri,
) {
    scope.launch {
        busy.value = true
        val imported = rt.importCarModel(uri)
        // The stored custom model is refreshed only when the import returns a result; busy is
        // cleared either way before the message appears.
        if (imported != null) custom.value = rt.customCarModel()
        busy.value = false
        Toast.makeText(
            context,
            when {
                imported == null -> "这张图读不出来，换一张再试"
                imported.backgroundRemoved && imported.aligned -> "已抠掉背景，并按官方车模比例对齐"
                imported.aligned -> "已按官方车模的比例对齐"
                imported.backgroundRemoved -> "已抠掉背景（没取到官方图，未做比例对齐）"
                else -> "没识别出纯色背景，按原图导入"
            },
            Toast.LENGTH_SHORT,
        ).show()
    }
}
