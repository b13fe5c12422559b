package com.garvibex.app

/**
 * The one setting: when the JVM system property `garvibex.host` is set (e.g. `http://127.0.0.1:8080`),
 * a request meant for an outside host goes to that base instead, path and query kept.
 * Unset, the url is returned as written.
 */
fun viaHost(url: String): String {
    val base = System.getProperty("garvibex.host")?.trimEnd('/') ?: return url
    val origin = Regex("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*").find(url) ?: return url
    return base + url.substring(origin.range.last + 1)
}
