// Stand-in host: one loopback HTTP server on which every stand-in of stubs/server registers its paths;
// `garvibex.host` points the app's outside hosts at it.
package com.garvibex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object StubHost {
    val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-host").apply { isDaemon = true } }
            start()
        }
    }
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** Answers every request under [path] with [handler]; a path is registered once. */
    @Synchronized
    fun route(path: String, handler: (HttpExchange) -> Unit) {
        runCatching { server.removeContext(path) }
        server.createContext(path) { ex ->
            try { handler(ex) } catch (t: Throwable) { runCatching { reply(ex, 500, t.toString()) } } finally { ex.close() }
        }
    }

    /** Sets `garvibex.host` to this server. */
    fun use(): String = base.also { System.setProperty("garvibex.host", it) }

    fun reply(ex: HttpExchange, code: Int, body: String, type: String = "application/json; charset=utf-8") =
        reply(ex, code, body.toByteArray(), type)

    fun reply(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    fun body(ex: HttpExchange): String = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
        }
}
