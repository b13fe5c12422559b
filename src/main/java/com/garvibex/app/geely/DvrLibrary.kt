/*
 * Stores saved recordings in one directory and tracks them in a JSON index there. list reads the
 * index, drops entries whose file no longer exists and sorts newest first. add and delete rebuild
 * the whole index from that filtered list, so stale entries are pruned on each write. partFileFor
 * and targetFileFor build in-progress and final paths from a sanitized name.
 */
package com.garvibex.app.geely

import android.content.Context
import android.os.Environment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * 行车记录仪录像库。
 * - 目录：外部 DIRECTORY_MOVIES/dvr/（不可用时退回内部 filesDir）；索引 index.json
 */
class DvrLibrary(context: Context) {

    private val app = context.applicationContext
    private val gson = Gson()

    val dir: File = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: app.filesDir, "dvr").apply {
        if (!exists()) mkdirs()
    }
    private val indexFile: File = File(dir, "index.json")

    fun list(): List<SavedClip> {
        if (!indexFile.exists()) return emptyList()
        return try {
            val type = object : TypeToken<List<SavedClip>>() {}.type
            val all: List<SavedClip> = gson.fromJson(indexFile.readText(), type) ?: emptyList()
            all.filter { File(dir, it.file).exists() }.sortedByDescending { it.savedAt }
        } catch (_: Throwable) { emptyList() }
    }

    private fun write(items: List<SavedClip>) {
        try { indexFile.writeText(gson.toJson(items)) } catch (_: Throwable) { }
    }

    fun fileOf(item: SavedClip): File = File(dir, item.file)

    fun add(item: SavedClip) {
        val all = list().toMutableList()
        // Removing any entry with the same file name keeps one entry per file, with the new one
        // first.
        all.removeAll { it.file == item.file }
        all.add(0, item)
        write(all)
    }

    fun delete(item: SavedClip): Boolean {
        try { File(dir, item.file).delete() } catch (_: Throwable) { }
        write(list().filter { it.file != item.file })
        return true
    }

    fun partFileFor(name: String, key: String): File =
        File(dir, safeName(name) + "_" + Integer.toHexString(key.hashCode()) + ".part")

    /** 目标文件名，冲突则追加时间戳（秒） */
    fun targetFileFor(name: String, timeMs: Long): File {
        val s = safeName(name)
        val f = File(dir, s)
        if (!f.exists()) return f
        // For example, if a.mp4 exists and timeMs is 5000, this gives a_5.mp4; a name without a
        // dot just gets the suffix.
        return File(dir, if ('.' in s) "${s.substringBeforeLast('.')}_${timeMs / 1000}.${s.substringAfterLast('.')}" else "${s}_${timeMs / 1000}")
    }

    private fun safeName(name: String): String {
        var n = name.replace(Regex("[\\\\/:*?\"<>|\\r\\n]"), "_").trim()
        if (n.isBlank()) n = "rec_${System.currentTimeMillis()}.mp4"
        // Names over 120 characters keep the first 100 and the last 12, so the extension survives.
        return if (n.length > 120) n.take(100) + "_" + n.takeLast(12) else n
    }

    /** 本地占用总大小（字节） */
    fun totalBytes(): Long = list().sumOf { it.size }
}
