// Stand-in dash-cam: a plain recorder on loopback (on StubHost) answering Config.cgi (get/set properties, directory listings, SD format) and serving the clip files it holds under /SD/, with Range.
package com.garvibex.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The recorder's SD card is [root]: `Normal/` and `Event/` hold the clips; a clip's path on the device is `/SD/<relative path>`. */
class DashcamDevice(val root: File) {
    val props = linkedMapOf(
        "DVR.Name" to "GEELY_DVR",
        "Camera.Menu.SoundRecord" to "ON",
        "Camera.Menu.Record" to "ON",
        "Camera.Menu.FWversion" to "CARDV-1.0",
    )
    private val capacityKb = 32L * 1024 * 1024

    fun install(): DashcamDevice {
        StubHost.route("/cgi-bin/Config.cgi") { ex -> config(ex) }
        StubHost.route("/SD/") { ex -> clip(ex) }
        return this
    }

    private fun usedKb(dir: String) = (File(root, dir).listFiles()?.sumOf { it.length() } ?: 0L) / 1024

    /** Current properties, the card figures computed from the files held. */
    private fun all(): Map<String, String> = props + mapOf(
        "Camera.Menu.CardInfo.TotalSize" to "$capacityKb",
        "Camera.Menu.CardInfo.FreeSize" to "${capacityKb - usedKb("Normal") - usedKb("Event")}",
        "Camera.Menu.CardInfo.usedNormalSpace" to "${usedKb("Normal")}",
        "Camera.Menu.CardInfo.usedEventSpace" to "${usedKb("Event")}",
    )

    private fun config(ex: HttpExchange) {
        val q = StubHost.query(ex)
        val p = q["property"].orEmpty()
        when (q["action"]) {
            "get" -> {
                val hit = all().filter { (k, _) -> if (p.endsWith("*")) k.startsWith(p.dropLast(1)) else k == p || k.startsWith("$p.") }
                text(ex, if (hit.isEmpty()) "-1\nFAIL\n" else "0\nOK\n" + hit.entries.joinToString("") { "${it.key}=${it.value}\n" })
            }
            "set" -> {
                val v = q["value"].orEmpty()
                when {
                    v.isEmpty() -> text(ex, "-1\nFAIL\n")
                    p == "SD0" && v == "format" -> { File(root, "Normal").listFiles()?.forEach { it.delete() }
                        File(root, "Event").listFiles()?.forEach { it.delete() }; text(ex, "0\nOK\n") }
                    else -> { props[props.keys.firstOrNull { it == p || it.endsWith(".$p") } ?: p] = v; text(ex, "0\nOK\n") }
                }
            }
            "dir" -> {
                val dir = when (p) { "NORMAL", "MOVIE" -> "Normal"; "EVENT" -> "Event"; else -> q["path"].orEmpty().removePrefix("/SD").trim('/') }
                val from = q["from"]?.toIntOrNull() ?: 0
                val count = q["count"]?.toIntOrNull() ?: Int.MAX_VALUE
                val files = File(root, dir).listFiles()?.filter { it.isFile }?.sortedByDescending { it.name }.orEmpty()
                val fmt = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)
                text(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<files_list>\n" + files.drop(from).take(count).joinToString("") {
                    val path = "/SD/" + it.relativeTo(root).invariantSeparatorsPath
                    "<file><name>${it.name}</name><path>$path</path><size>${it.length()}</size><time>${fmt.format(Date(it.lastModified()))}</time></file>\n"
                } + "</files_list>\n", "text/xml")
            }
            else -> text(ex, "-1\nFAIL\n")
        }
    }

    /** Clip bytes; `Range: bytes=a-[b]` answers 206 with that part. */
    private fun clip(ex: HttpExchange) {
        val f = File(root, ex.requestURI.path.removePrefix("/SD/"))
        if (!f.isFile) return StubHost.reply(ex, 404, "no such file", "text/plain")
        val all = f.readBytes()
        // Only the forms bytes=a- and bytes=a-b are read. A suffix range such as bytes=-500 finds
        // no match and gets the whole clip with 200, where HTTP sends the last 500 bytes. A start
        // past the end gives 206 with an empty body, not 416.
        val r = Regex("bytes=(\\d+)-(\\d*)").find(ex.requestHeaders.getFirst("Range").orEmpty())
        val from = r?.groupValues?.get(1)?.toInt()?.coerceAtMost(all.size) ?: 0
        val to = r?.groupValues?.get(2)?.toIntOrNull()?.plus(1)?.coerceAtMost(all.size) ?: all.size
        if (r != null) ex.responseHeaders.set("Content-Range", "bytes $from-${to - 1}/${all.size}")
        // HEAD gives 200 and the whole length even when a Range was sent, where HTTP would give
        // the same 206 headers as the matching GET.
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", "${all.size}")
            return ex.sendResponseHeaders(200, -1)
        }
        StubHost.reply(ex, if (r != null) 206 else 200, all.copyOfRange(from, to), "video/mp4")
    }

    private fun text(ex: HttpExchange, body: String, type: String = "text/plain; charset=utf-8") = StubHost.reply(ex, 200, body, type)
}
