package com.garvibex.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 导出到系统相册（Pictures/图个吉利）。
private fun carAppearanceExport(
    scope: CoroutineScope,
    rt: AppRuntime,
    context: Context,
    busy: MutableState<Boolean>,
) {
    scope.launch {
        // busy covers the whole export; the toast reflects only the boolean that comes back.
        busy.value = true
        val ok = rt.exportCarModelToGallery()
        busy.value = false
        Toast.makeText(
            context,
            if (ok) "已保存到相册 Pictures/图个吉利" else "保存失败，请确认系统相册可用",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
