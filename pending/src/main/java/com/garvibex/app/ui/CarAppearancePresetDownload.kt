package com.garvibex.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.garvibex.app.geely.CarModelStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 官方车模：在 IO 线程先取缩略图，没有再下载原图解码，拿到图后换上车模。
private fun carAppearancePresetDownload(
    scope: CoroutineScope,
    rt: AppRuntime,
    context: Context,
    model: CarModelStore.Model,
    presetBusy: MutableState<Int?>,
    custom: MutableState<Bitmap?>,
    index: Int,
) {
    scope.launch {
        // The index lets only the tapped preset show progress; null means no download is running.
        presetBusy.value = index
        val bmp = withContext(Dispatchers.IO) {
            // The cached thumbnail is tried first. Download or decode exceptions become null, and
            // decodeByteArray also gives null for bytes it cannot read.
            CarModelStore.thumbnail(model.url) ?: runCatching {
                CarModelStore.download(model.url)
                    ?.let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }
            }.getOrNull()
        }
        // The preview refreshes only when adoptCarModel accepts the bitmap.
        if (bmp != null && rt.adoptCarModel(bmp)) custom.value = rt.customCarModel()
        presetBusy.value = null
        Toast.makeText(
            context,
            if (bmp != null) "已换上「${model.name}」" else "下载失败，检查网络后重试",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
