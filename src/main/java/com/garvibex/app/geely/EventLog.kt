/*
 * Appends timestamped lines to events.log in the app files directory and reads back the newest
 * 200, latest first. Both calls swallow any error, and read then yields an empty list.
 */
package com.garvibex.app.geely

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object EventLog {
    fun append(context: Context, text: String) {
        runCatching {
            val f = File(context.filesDir, "events.log")
            f.appendText("${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}  $text\n")
        }
    }
    fun read(context: Context): List<String> =
        runCatching { File(context.filesDir, "events.log").let { if (it.exists()) it.readLines().takeLast(200).reversed() else emptyList() } }
            .getOrDefault(emptyList())
}
