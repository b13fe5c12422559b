/*
 * Connects the phone to a recorder's Wi-Fi hotspot through Android's network-specifier requests
 * and keeps the resulting Network and SSID for other code to read. connect targets one named SSID.
 * searchByPattern first reuses an already-joined matching hotspot, then retries the last saved
 * credential through connect, and only then sends a pattern request. Both paths go through
 * request, which registers one callback in pending and settles exactly once in finishRequest: from
 * the callback, a thrown exception or a main-thread fallback timer. Each success is saved for
 * lastCredential, and release clears all tracked state.
 */
package com.garvibex.app.geely

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PatternMatcher
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.Inet4Address

/**
 * network, ssid and pending are shared by every caller, so a new request replaces whatever an
 * earlier one left behind.
 */
object RecorderWifi {

    const val SSID_PREFIX = "GEELY_"
    const val SSID_PATTERN = ""
    const val PASSWORD = "12345678"
    private const val TAG = "RecorderWifi"

    // 当前连上的记录仪网络，onLost 时置空。
    @Volatile
    var network: Network? = null
        private set

    @Volatile
    var ssid: String = ""
        private set

    /**
     * Callback of the latest request. The failure path and release unregister it, while a success
     * keeps it registered so the network stays requested and onLost can still fire.
     */
    private var pending: ConnectivityManager.NetworkCallback? = null
    /**
     * Runs the fallback timeout. finishRequest clears every post on this handler with
     * removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Passed to requestNetwork; the fallback timer fires at TIMEOUT_MS + 3000, i.e. 63,000 ms.
     */
    private const val TIMEOUT_MS = 60_000

    // 连成功过的热点凭据存在这里，下次搜索时先试它。
    private const val PREF = ""

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Returns null when no non-blank SSID is stored. The Triple is (ssid, password, security
     * type), and missing password or type come back as empty strings.
     */
    fun lastCredential(ctx: Context): Triple<String, String, String>? {
        val p = prefs(ctx)
        val s = p.getString("ssid", "")?.takeIf { it.isNotBlank() } ?: return null
        return Triple(s, p.getString("pass", "") ?: "", p.getString("type", "") ?: "")
    }

    /**
     * Only the most recent successful credential is kept, because each call overwrites the same
     * three keys.
     */
    private fun remember(ctx: Context, ssid: String, pass: String, security: String) {
        if (ssid.isBlank()) return
        // 保存失败不影响本次连接结果。
        runCatching { prefs(ctx).edit().putString("ssid", ssid).putString("pass", pass).putString("type", security).apply() }
    }

    private fun cm(ctx: Context): ConnectivityManager? =
        ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private fun wm(ctx: Context): WifiManager? =
        ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    // 切网的每一步都记进 EventLog，方便排查。
    private fun note(ctx: Context, msg: String) = EventLog.append(ctx, msg)

    // 描述当前默认网络，供日志排查用。
    private fun defaultNet(ctx: Context): String = runCatching {
        // runCatching is inline, so these returns leave defaultNet directly rather than only the
        // lambda.
        val mgr = cm(ctx) ?: return "ConnectivityManager 不可用"
        val n = mgr.activeNetwork ?: return ""
        val caps = mgr.getNetworkCapabilities(n)
        buildString {
            append(n.toString())
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) append(" [VPN/抓包软件开着]")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) append(" [WIFI]")
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) append("")
            if (caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) append("")
        }
    }.getOrElse { it.javaClass.simpleName }

    /**
     * Below API 33 the list is empty, so hasPermission is true because all() on an empty array
     * returns true.
     */
    fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= 33) arrayOf("android.permission.NEARBY_WIFI_DEVICES") else emptyArray()

    fun hasPermission(ctx: Context) =
        permissions().all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * A new Regex is compiled on every call and must match the whole SSID. The request built in
     * searchByPattern reads the same constant as an advanced glob instead.
     */
    fun matches(candidate: String?) = candidate != null && Regex(SSID_PATTERN).matches(candidate)

    // 当前连着的 Wi-Fi 名，取不到时为 null。
    fun currentSsid(ctx: Context): String? = runCatching {
        val w = wm(ctx)?.connectionInfo ?: return null
        val raw = w.ssid ?: return null
        // Placeholder SSIDs that start with "<", such as Android's unknown-SSID value, count as
        // not connected.
        if (raw.startsWith("<")) null else raw.trim(*charArrayOf())
    }.getOrNull()

    /**
     * Takes the first network reporting Wi-Fi transport without checking its SSID, stores it (or
     * null) and the given name, and returns whether one was found.
     */
    private fun adoptExisting(ctx: Context, ssid: String): Boolean {
        val mgr = cm(ctx) ?: return false
        // 取第一张 Wi-Fi 网络；查询失败按没有处理。
        val n = runCatching { mgr.allNetworks.firstOrNull { mgr.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true } }.getOrNull()
        network = n
        this.ssid = ssid
        return n != null
    }

    // 按给定的热点名直连。
    fun connect(ctx: Context, target: String, password: String = PASSWORD, type: String = "",
                onEvent: (String) -> Unit, onDone: (Boolean, String) -> Unit) {
        // WifiNetworkSpecifier needs API 29, so older devices fail at once with the target as the
        // message.
        if (Build.VERSION.SDK_INT < 29) return onDone(false, target)
        val pwd = password.trim()
        val cur = currentSsid(ctx)
        // Compares case-insensitively against the trimmed target. This branch reports success even
        // when adoptExisting finds no network, because its result is ignored here.
        if (cur != null && cur.equals(target.trim(), ignoreCase = true)) {
            adoptExisting(ctx, cur)
            note(ctx, "$target 上，跳过重复连接，直接用这张网")
            onEvent(target)
            return onDone(true, target)
        }
        // Builder errors, such as a passphrase of invalid length, go to onDone instead of
        // throwing.
        val spec = runCatching {
            WifiNetworkSpecifier.Builder().setSsid(target).apply {
                // The security type is normalized to uppercase. NOPASS or an empty password leaves
                // the specifier open; otherwise a WPA3 or WPA2 passphrase is chosen from sec.
                val sec = type.trim().uppercase()
                if (sec != "NOPASS" && pwd.isNotEmpty()) {
                    if (sec == "" || sec == "") setWpa3Passphrase(pwd) else setWpa2Passphrase(pwd)
                }
            }.build()
        }.getOrElse { return onDone(false, "网络参数不合法：${it.message}") }
        onEvent("$target，请在系统窗口里确认…")
        note(ctx, "扫码发起连接 ssid=$target${type.trim().uppercase()}${pwd.length} SDK=${Build.VERSION.SDK_INT}${currentSsid(ctx) ?: ""}${defaultNet(ctx)}")
        // Saves the credential only on success, using the trimmed SSID, the trimmed password and
        // the uppercased type.
        request(ctx, target, spec, onEvent) { ok, msg ->
            if (ok) remember(ctx, target.trim(), pwd, type.trim().uppercase())
            onDone(ok, msg)
        }
    }

    fun searchByPattern(ctx: Context, password: String = PASSWORD,
                        onEvent: (String) -> Unit, onDone: (Boolean, String) -> Unit) {
        if (Build.VERSION.SDK_INT < 29) return onDone(false, "")
        val pwd = password.trim()
        // 已经连在记录仪热点上就不再发请求。
        val cur = currentSsid(ctx)
        // Unlike connect, this shortcut also requires adoptExisting to find a Wi-Fi network.
        if (cur != null && matches(cur) && adoptExisting(ctx, cur)) {
            note(ctx, "当前已连在记录仪热点 $cur 上，跳过重复连接")
            onEvent(cur)
            return onDone(true, cur)
        }
        // Builds the pattern specifier before trying the saved credential, so an invalid password
        // fails before any request is made.
        val spec = runCatching {
            WifiNetworkSpecifier.Builder().setSsidPattern(PatternMatcher(SSID_PATTERN, PatternMatcher.PATTERN_ADVANCED_GLOB)).apply {
                if (pwd.isNotEmpty()) setWpa2Passphrase(pwd)
            }.build()
        }.getOrElse { return onDone(false, "网络参数不合法：${it.message}") }
        // 先试上次连成功的热点，失败再按规则搜索。
        lastCredential(ctx)?.let { last ->
            if (!last.first.equals(cur, ignoreCase = true)) {
                // When cur is null, equals returns false, so the saved hotspot is still tried.
                note(ctx, "先用上次连成过的热点 ${last.first} 试一次（不依赖 GEELY_* 规则）")
                connect(ctx, last.first, last.second, last.third, onEvent) { ok, msg ->
                    if (ok) onDone(true, msg)
                    else {
                        note(ctx, "上次的热点没连上（$msg")
                        onEvent("正在搜索 GEELY_* 热点，请在系统窗口里选择…")
                        // request releases the callback left by the failed connect attempt before
                        // registering the pattern request with the same spec.
                        request(ctx, "", spec, onEvent) { ok2, msg2 ->
                            onDone(ok2, if (ok2) msg2 else "$msg2；上次连过的 ${last.first}")
                        }
                    }
                }
                // Stops here so the plain pattern search below does not start alongside the
                // saved-credential attempt.
                return
            }
        }
        onEvent("正在搜索 GEELY_* 热点，请在系统窗口里选择…")
        note(ctx, "${pwd.length} SDK=${Build.VERSION.SDK_INT}${defaultNet(ctx)}")
        request(ctx, "", spec, onEvent, onDone)
    }

    private fun request(ctx: Context, targetSsid: String, spec: WifiNetworkSpecifier,
                        onEvent: (String) -> Unit, onDone: (Boolean, String) -> Unit) {
        val mgr = cm(ctx) ?: return onDone(false, "ConnectivityManager 不可用")
        // Drops any earlier pending callback and also clears network and ssid, so every new
        // request resets the tracked connection.
        release(ctx)
        // 只结算一次：回调、异常和超时谁先到算谁。
        val got = booleanArrayOf(false)
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            // 记录仪热点不通外网，不要求 INTERNET 能力。
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(spec)
        note(ctx, targetSsid.ifBlank { "" })
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(net: Network) {
                Log.i(TAG, "onAvailable")
                // 把地址、默认网关和 DNS 记进日志。
                val lp = runCatching { mgr.getLinkProperties(net) }.getOrNull()
                val addrs = lp?.linkAddresses?.joinToString { it.address.hostAddress ?: "?" } ?: ""
                val gw = lp?.routes?.filter { it.isDefaultRoute }?.joinToString { it.gateway?.hostAddress ?: "?" } ?: ""
                val dns = lp?.dnsServers?.joinToString { it.hostAddress ?: "?" } ?: ""
                note(ctx, "onAvailable net=$net$addrs$gw DNS=$dns${defaultNet(ctx)}")
                // Only an IPv4 address counts. Either way the request settles as a success; just
                // the message differs.
                val hasIp = runCatching { mgr.getLinkProperties(net)?.linkAddresses?.any { it.address is Inet4Address } == true }.getOrDefault(false)
                finishRequest(got, targetSsid, ctx, onDone, mgr, true,
                    if (hasIp) "已连上记录仪热点" else "已连上记录仪热点（还没拿到 IP，稍等一下）", net)
            }
            override fun onUnavailable() {
                Log.w(TAG, "onUnavailable")
                note(ctx, defaultNet(ctx))
                finishRequest(got, targetSsid, ctx, onDone, mgr, false,
                    "没连上：系统窗口里没确认，或周边没有 GEELY_* 的记录仪热点")
            }
            // Clears state only when the lost network is the tracked one. onDone is not called
            // again because the request has already settled.
            override fun onLost(net: Network) {
                val now = defaultNet(ctx)
                note(ctx, "onLost net=$net$now")
                if (network == net) {
                    network = null
                    this@RecorderWifi.ssid = ""
                    onEvent("记录仪热点已断开")
                }
            }
        }
        // Stored before requestNetwork so that the failure path of finishRequest can unregister it
        // even if registration throws.
        pending = cb
        val reqErr = runCatching { mgr.requestNetwork(req.build(), cb, TIMEOUT_MS) }.exceptionOrNull()
        if (reqErr != null) {
            note(ctx, "requestNetwork 抛异常 ${reqErr.javaClass.simpleName}: ${reqErr.message}")
            // Returning here keeps the fallback timer from being posted.
            return finishRequest(got, targetSsid, ctx, onDone, mgr, false,
                if (reqErr is SecurityException)
                    "系统不允许本应用发起连接（缺 CHANGE_NETWORK_STATE 权限）。先到系统 Wi-Fi 设置里手动连上记录仪热点，再回来点重试"
                else "发起连接失败：${reqErr.message}")
        }
        // 比系统超时多等 3 秒兜底。
        handler.postDelayed({
            // For example, if the system timeout delivers onUnavailable at about 60 s, got is
            // already true when this timer runs at 63 s, so it does nothing.
            if (!got[0]) {
                note(ctx, defaultNet(ctx))
                finishRequest(got, targetSsid, ctx, onDone, mgr, false,
                    "")
            }
        }, (TIMEOUT_MS + 3000).toLong())
    }

    private fun finishRequest(got: BooleanArray, targetSsid: String, ctx: Context,
                              onDone: (Boolean, String) -> Unit, mgr: ConnectivityManager,
                              ok: Boolean, msg: String, net: Network? = null) {
        // The first outcome wins, and later calls are ignored.
        if (got[0]) return
        got[0] = true
        handler.removeCallbacksAndMessages(null)
        if (ok && net != null) {
            network = net
            // Reads the real SSID from the network's WifiInfo. A pattern search passes an empty
            // target, so this is the only source of a name.
            val realSsid = runCatching { (mgr.getNetworkCapabilities(net)?.transportInfo as? WifiInfo)?.ssid?.trim(*charArrayOf()) }.getOrNull()
            // An explicit target always takes precedence over the SSID reported by the system.
            ssid = targetSsid.ifEmpty { if (realSsid.isNullOrBlank()) "" else realSsid }
            Log.i(TAG, ssid)
        } else {
            // 没连上就把挂着的请求撤掉。
            pending?.let { runCatching { mgr.unregisterNetworkCallback(it) } }
            pending = null
        }
        note(ctx, msg)
        onDone(ok, msg)
    }

    /**
     * With no pending callback, this only clears network and ssid.
     */
    fun release(ctx: Context) {
        val cb = pending
        pending = null
        if (cb != null) runCatching { cm(ctx)?.unregisterNetworkCallback(cb) }
        network = null
        ssid = ""
    }

    // 附近的记录仪候选，按信号强度从强到弱排列。
    @Suppress("DEPRECATION")
    fun scanNearby(ctx: Context): Pair<List<ScanResult>, String?> {
        // Without permission, returns an empty list together with a message instead of scanning.
        if (!hasPermission(ctx)) return emptyList<ScanResult>() to ""
        val mgr = wm(ctx) ?: return emptyList<ScanResult>() to "WifiManager 不可用"
        return runCatching {
            // startScan may be refused or throttled; its result is ignored and the cached results
            // are read anyway.
            @Suppress("DEPRECATION") runCatching { mgr.startScan() }
            // Blocks the calling thread for 1.5 s to let the scan finish, so this must be called
            // off the main thread.
            Thread.sleep(1_500)
            val all = mgr.scanResults.orEmpty()
            // level is in dBm, so -40 sorts before -70.
            val hits = all.filter { matches(it.SSID) }.sortedByDescending { it.level }
            // The message is null when there are hits; otherwise it reports how many hotspots were
            // seen.
            hits to if (hits.isEmpty()) "${all.size} 个热点里没有 GEELY_*" else null
        }.getOrElse { emptyList<ScanResult>() to it.javaClass.simpleName }
    }
}
