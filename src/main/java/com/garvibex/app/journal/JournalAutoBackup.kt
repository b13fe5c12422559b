/*
 * Writes a dated JSON copy of the given text into Downloads/GarviBex and keeps success or failure
 * state in private SharedPreferences. write is the entry point: it uses MediaStore on Android 10
 * and above or a plain file below that. Each path replaces any file with today's name and then
 * prunes older copies. Only a successful write records the time and name and clears the error.
 * isDue and summary only read that state.
 */
package com.garvibex.app.journal

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 自动备份：每天往 `下载/GarviBex/` 写一份 JSON 文件，最多留 [KEEP] 份。
 *
 * 放在下载目录，应用被卸载后副本仍然留在设备上。
 */
object JournalAutoBackup {
    private const val PREFS = "garvibex_journal_backup"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_LAST_AT = "last_at"
    private const val KEY_LAST_NAME = "last_name"
    private const val KEY_LAST_ERROR = "last_error"

    // 文件名带日期，同一天写两次只会覆盖当天那份，不会越堆越多
    private const val PREFIX = "图个吉利零记-自动备份-"
    private const val FOLDER = "GarviBex"
    /**
     * Pruning sorts names descending, and since the yyyyMMdd part sorts chronologically, the seven
     * newest days survive.
     */
    private const val KEEP = 7

    /**
     * One day, 86,400,000 ms, used both for the due check and for the days-ago count.
     */
    const val INTERVAL_MS = 24L * 60 * 60 * 1000

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Backups count as on until setEnabled(false) is stored.
     */
    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /** 上次成功写入副本的时间戳；0 表示从来没写过。 */
    fun lastAt(context: Context): Long = prefs(context).getLong(KEY_LAST_AT, 0L)

    /** 上次成功写出的文件名；null 表示没写过。 */
    fun lastName(context: Context): String? = prefs(context).getString(KEY_LAST_NAME, null)

    /**
     * Cleared only by a successful write, and summary reports it ahead of any earlier success.
     */
    fun lastError(context: Context): String? = prefs(context).getString(KEY_LAST_ERROR, null)

    /**
     * With lastAt 0 this is true once more than a day past the epoch; a backup 23h59m ago gives
     * false.
     */
    fun isDue(context: Context, now: Long = System.currentTimeMillis()): Boolean =
        now - lastAt(context) >= INTERVAL_MS

    /** 给设置页看的一行人话。 */
    fun summary(context: Context, now: Long = System.currentTimeMillis()): String {
        if (!isEnabled(context)) return "已关闭：只在本机保留，卸载后不会留下副本"
        val error = lastError(context)
        if (!error.isNullOrBlank()) return "上次备份失败：$error"
        val at = lastAt(context)
        if (at <= 0L) return "还没备份过，今天内会自动写一份到 下载/$FOLDER"
        // Integer division counts whole 24-hour spans, not calendar days: a backup at 23:00 read
        // at 08:00 the next morning gives 0 and still shows the "today" text.
        val days = (now - at) / INTERVAL_MS
        val whenText = when {
            days <= 0 -> "今天"
            days == 1L -> "昨天"
            else -> "$days 天前"
        }
        return "上次备份 $whenText · 下载/$FOLDER/${lastName(context).orEmpty()}"
    }

    /**
     * 写一份当天的副本，并裁到最多 [KEEP] 份。
     *
     * 失败时把错误信息记成“上次失败”，再把异常抛给调用方。
     */
    fun write(context: Context, text: String, now: Long = System.currentTimeMillis()) {
        try {
            val app = context.applicationContext
            writeInternal(app, text, now)
            // 只有真写进去了才记成功，失败时旧的成功记录原样保留
            prefs(context).edit()
                .putLong(KEY_LAST_AT, now)
                .putString(KEY_LAST_NAME, fileName(now))
                .remove(KEY_LAST_ERROR)
                .apply()
        } catch (error: Throwable) {
            // Falls back to the exception class name so a message-less exception still leaves a
            // recorded error.
            prefs(context).edit()
                .putString(KEY_LAST_ERROR, error.message ?: error.javaClass.simpleName)
                .apply()
            // Rethrown after recording so the caller also sees the failure.
            throw error
        }
    }

    @Throws(IOException::class)
    private fun writeInternal(context: Context, text: String, now: Long) {
        val name = fileName(now)
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            writeViaMediaStore(context, name, bytes)
        } else {
            writeViaFile(context, name, bytes)
        }
    }

    /** Android 10 及以上：经 MediaStore 写进 Downloads。 */
    @Throws(IOException::class)
    private fun writeViaMediaStore(context: Context, name: String, bytes: ByteArray) {
        val resolver = context.contentResolver
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // The trailing slash plus the % added in queries matches this folder by prefix.
        val relativePath = "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER/"

        // 当天重写：同一天已经有一份就先删掉，保证每天最多一份
        runCatching {
            resolver.delete(
                collection,
                "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ? AND ${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
                arrayOf("$relativePath%", name),
            )
        }

        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        }
        // A null insert result means no row was created, and the IOException reaches write, which
        // records it.
        val uri = resolver.insert(collection, values) ?: throw IOException("系统没有给出写入位置")
        // The elvis fires only when openOutputStream returns null; use closes the stream either
        // way.
        resolver.openOutputStream(uri)?.use {
            it.write(bytes)
            it.flush()
        } ?: throw IOException("写不进下载目录")

        // Pruning runs after the insert so today's copy counts among the seven kept.
        trim(resolver, collection, relativePath)
    }

    /**
     * Collects ids of prefixed files newest-first by name, keeps the first KEEP and deletes the
     * rest. A failed query leaves the list empty so nothing is deleted, and each delete failure is
     * ignored separately.
     */
    private fun trim(resolver: ContentResolver, collection: Uri, relativePath: String) {
        val ids = mutableListOf<Long>()
        runCatching {
            resolver.query(
                collection,
                arrayOf(MediaStore.MediaColumns._ID),
                "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ? AND ${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?",
                arrayOf("$relativePath%", "$PREFIX%"),
                "${MediaStore.MediaColumns.DISPLAY_NAME} DESC",
            )?.use { cursor ->
                while (cursor.moveToNext()) ids += cursor.getLong(0)
            }
        }
        // For example, nine matches give seven kept and the two oldest deleted.
        ids.drop(KEEP).forEach { id ->
            runCatching {
                resolver.delete(ContentUris.withAppendedId(collection, id), null, null)
            }
        }
    }

    /** Android 9 及以下：直接写公共 Download 目录里的普通文件。 */
    @Throws(IOException::class)
    private fun writeViaFile(context: Context, name: String, bytes: ByteArray) {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER)
        if (!dir.exists() && !dir.mkdirs()) throw IOException("建不了 下载/$FOLDER 目录")
        // writeBytes replaces a same-named file, so a second write on one day overwrites it.
        File(dir, name).writeBytes(bytes)

        // A null listFiles result skips pruning without failing the write.
        dir.listFiles()
            ?.filter { it.isFile && it.name.startsWith(PREFIX) }
            ?.sortedByDescending { it.name }
            ?.drop(KEEP)
            ?.forEach { old -> runCatching { old.delete() } }
    }

    /**
     * The system time zone sets where the day boundary falls, and Locale.US keeps the digits ASCII
     * for sorting.
     */
    private fun fileName(now: Long): String {
        val day = Instant.ofEpochMilli(now)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US))
        return "$PREFIX$day.json"
    }
}
