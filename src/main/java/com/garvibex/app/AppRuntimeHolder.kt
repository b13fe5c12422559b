package com.garvibex.app

import android.content.Context

/** 应用级 Context 持有者：给拿不到 Context 的代码（LeapmotorApi 等）用。 */
object AppRuntimeHolder {
    @Volatile
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }
}
