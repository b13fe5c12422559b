// Stand-in for the update server (GitHubUpdate's downloads host): version.json describes the release it holds, and the
// package file that version.json names is served under its own path.
package com.garvibex.stubs

import org.json.JSONObject

object UpdateStub {
    private const val HOST = "https://downloads.example"

    @Volatile private var version = ""
    @Volatile private var apk = ByteArray(0)
    @Volatile private var notes = ""

    /** Publishes [version] with the package bytes [apk]; version.json and the file follow it. */
    fun release(version: String, apk: ByteArray, notes: String = "") {
        this.version = version
        this.apk = apk
        this.notes = notes
    }

    private fun fileName() = "app-$version.apk"

    fun start(): String {
        StubHost.route("/version.json") { ex ->
            if (version.isEmpty()) StubHost.reply(ex, 404, "{}")
            else StubHost.reply(
                ex, 200,
                JSONObject().put("version", version).put("apkUrl", "$HOST/${fileName()}")
                    .put("size", apk.size).put("notes", notes).toString(),
            )
        }
        StubHost.route("/app-") { ex ->
            if (ex.requestURI.path == "/${fileName()}") StubHost.reply(ex, 200, apk, "application/vnd.android.package-archive")
            else StubHost.reply(ex, 404, "")
        }
        return StubHost.use()
    }
}
