/*
 * Wraps a RecorderClient built from the app-wide context and runs on IO. findService tries
 * discover up to tries times and returns the first device found. listClips attaches and lists the
 * clips. With no context, they return null or an empty list.
 */
package com.garvibex.app.ui

import com.garvibex.app.AppRuntimeHolder
import com.garvibex.app.geely.RecorderClient
import com.garvibex.app.geely.RecorderClip
import com.garvibex.app.geely.RecorderDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 记录仪页用的客户端：在当前 Wi-Fi 上查找记录仪、读录像列表，底层是 RecorderClient。
 */
class DvrClient {
    private val client = AppRuntimeHolder.context?.let { RecorderClient(it) }

    /** 查找记录仪，最多找 [tries] 轮；没找到或出错返回 null。 */
    suspend fun findService(tries: Int): RecorderDevice? = withContext(Dispatchers.IO) {
        val c = client ?: return@withContext null
        // A throwing or null discover counts as one failed try; tries of 0 returns null at once.
        repeat(tries) { runCatching { c.discover() }.getOrNull()?.let { return@withContext it } }
        null
    }

    /** 读 [device] 上的普通与紧急录像，新的在前；出错返回空列表。 */
    suspend fun listClips(device: RecorderDevice): List<RecorderClip> = withContext(Dispatchers.IO) {
        val c = client ?: return@withContext emptyList()
        runCatching { c.attach(device.baseUrl, c.family); c.listAll() }.getOrDefault(emptyList())
    }
}
