/*
 * Finds a dashcam over Wi-Fi, lists its recorded clips over HTTP, downloads them with resume,
 * copies them into the system gallery, and reads or sets its status. Every HTTP request goes
 * through client(), which caches OkHttp clients per timeout pair and binds their sockets to the
 * current Wi-Fi network. discover(), or attach() when the address is already known, must run
 * first: it sets baseUrl and family, and the listing, download, status and command methods need
 * both. Probing and listing can change family. Each step is written through note() into a bounded
 * trace log that the UI can read.
 */
package com.garvibex.app.geely

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import com.garvibex.app.viaHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.xml.parsers.SAXParserFactory
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * 行车记录仪 Wi-Fi 客户端：查找设备、读列表、下载与状态查询。
 */
class RecorderClient(private val context: Context) {

    /**
     * The call that download() is running, kept so cancelActive() can reach it from another
     * thread; download() clears it in its finally block.
     */
    @Volatile private var activeCall: Call? = null

    /**
     * Set only by accept() or attach(). Every HTTP method returns an empty or failing result while
     * it is null.
     */
    var baseUrl: String? = null; private set
    var host: String? = null; private set

    /**
     * The protocol the user has locked. While it is set, accept() always uses it, and listAll()
     * does not switch schemes.
     */
    var pinned: DvrFamily? = null; private set

    /**
     * Stores the pinned name, or blank for none. Pinning also replaces and saves family at once,
     * so the next listing uses the pinned scheme without waiting for a new probe.
     */
    fun pinFamily(f: DvrFamily?) {
        pinned = f
        prefs.edit().putString("pinned", f?.name ?: "").apply()
        if (f != null) {
            family = f
            prefs.edit().putString("family", f.name).apply()
            note("用户手动指定协议：${f.label}${f.models}")
        } else {
            note("协议改回自动识别")
        }
    }

    /**
     * Shows the pinned label when a protocol is pinned, otherwise the detected one.
     */
    fun familyText(): String = pinned?.let { "${it.label}" } ?: "${family.label}"

    /**
     * The detected protocol. It chooses the property names in property() and the page size in
     * listCategory(), and listAll() may flip it between MSTAR and NOVATEK.
     */
    var family: DvrFamily = DvrFamily.NOVATEK; private set
    /**
     * The last non-blank body read by a listing or status request, kept for display when parsing
     * finds nothing.
     */
    var lastRaw: String = ""; private set
    /**
     * Lazy, so the Context is not touched until the first read in init or the first write.
     */
    private val prefs by lazy { context.getSharedPreferences("", Context.MODE_PRIVATE) }

    /**
     * Keyed by the value that client() builds from the timeout pair. It is emptied whenever the
     * Wi-Fi network object changes.
     */
    private val clients = ConcurrentHashMap<Int, OkHttpClient>()
    // 记住当时绑定的网络；网络一变，就把缓存的客户端作废重建。
    @Volatile private var boundNetwork: Network? = null

    /**
     * Restores the last saved family. An unknown stored name falls back to NOVATEK. A valid pinned
     * name then overrides it, which matches what pinFamily() does at runtime.
     */
    init {
        // 上次保存的协议；锁定的协议优先
        family = runCatching { DvrFamily.valueOf(prefs.getString("family", "NOVATEK") ?: "NOVATEK") }
            .getOrDefault(DvrFamily.NOVATEK)
        pinned = prefs.getString("pinned", "")?.takeIf { it.isNotBlank() }
            ?.let { runCatching { DvrFamily.valueOf(it) }.getOrNull() }
        pinned?.let { family = it }
    }

    /**
     * A synchronized list, because note() is called from the subnet-scan pool threads as well as
     * the caller's thread.
     */
    private val trace: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val traceFmt = SimpleDateFormat("", Locale.US)
    private val mediaExt = Regex("", RegexOption.IGNORE_CASE)

  /**
   * Formatting is locked because SimpleDateFormat is not thread-safe. The loop trims the oldest
   * lines until at most 400 remain; the catch absorbs a removeAt that races with clearTrace()
   * emptying the list.
   */
  private fun note(s: String) {
        val t = synchronized(traceFmt) { traceFmt.format(Date()) }
        trace.add("$t  $s")
        while (trace.size > 400) { try { trace.removeAt(0) } catch (_: Throwable) {} }
    }
    /** 最近的探测/下载步骤日志。 */
    fun traceLines(): List<String> = synchronized(trace) { trace.toList() }
    /** 清空日志，并让下一次请求按当前网络重建客户端。 */
    fun clearTrace() {
        // Lists wrapped by Collections.synchronizedList need the list's own lock held when they
        // are cleared or iterated as a whole; traceLines() takes the same lock to copy.
        synchronized(trace) { trace.clear() }
        // Setting boundNetwork to null forces the next client() call to see a change and rebuild
        // its clients.
        synchronized(clients) { clients.clear(); boundNetwork = null }
    }
    /**
     * Milliseconds since t0 as text, used in trace lines.
     */
    private fun elapsed(t0: Long): String = "${SystemClock.elapsedRealtime() - t0}"

    /**
     * 当前的 Wi-Fi 网络：优先用 RecorderWifi 已绑定的那张，否则取系统里第一张 Wi-Fi 网络。
     */
    private val wifiNetwork: Network? get() {
        // The network already bound by RecorderWifi wins. Only when that is null are the system's
        // networks searched.
        RecorderWifi.network?.let { return it }
        return try {
          val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
              as? ConnectivityManager ?: return null
          // Returns the first network reporting Wi-Fi transport. Any exception, for example a
          // missing permission, gives null instead of failing.
          for (n in cm.allNetworks) {
              val caps = cm.getNetworkCapabilities(n) ?: continue
              if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return n
          }
          null
        } catch (_: Throwable) { null }
    }

    /** 按「连接超时 + 读超时」分档缓存客户端，避免每次重建 */
    private fun client(readSec: Long, connectMs: Long): OkHttpClient {
        // 网络变了就清空缓存的客户端，按新网络重建。
        val wifi = wifiNetwork
        // The check is repeated inside the lock so two threads that see the change together clear
        // the cache only once. Networks are compared by identity, so a new Network object for the
        // same Wi-Fi also triggers a rebuild.
        if (boundNetwork !== wifi) {
            synchronized(clients) {
                if (boundNetwork !== wifi) {
                    clients.clear(); boundNetwork = wifi
                }
            }
        }
        // Packs both timeouts into one key, e.g. (2 s, 500 ms) gives 20500 and (30 s, 4000 ms)
        // gives 304000.
        val key = (readSec * 10000 + connectMs).toInt()
        clients[key]?.let { return it }
        // socketFactory 强制走 Wi-Fi；没有 Wi-Fi 网络时用默认网络。
        val b = OkHttpClient.Builder()
            .connectTimeout(connectMs, TimeUnit.MILLISECONDS)
            .readTimeout(readSec, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
        // Binding the socket factory to the Wi-Fi network sends requests to the dashcam over Wi-Fi
        // even when the system default network is cellular. If this fails, the client uses the
        // default network.
        try { wifi?.let { b.socketFactory(it.socketFactory) } } catch (_: Throwable) {}
        return b.build().also { clients[key] = it }
    }

    /**
     * Takes the default route's gateway from the link properties first. Otherwise it uses
     * WifiManager's DHCP gateway, where 0 means no gateway.
     */
    private fun gateway(): String? = try { linkGateway() ?: run {
      val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
      wm?.dhcpInfo?.let { if (it.gateway != 0) ipv4(it.gateway) else null }
    } } catch (_: Throwable) { null }

    /**
     * Wi-Fi 网络默认路由的 IPv4 网关。
     */
    private fun linkGateway(): String? = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val n = wifiNetwork ?: return null
        // Only a default route with an IPv4 gateway counts. Returns null when there are no link
        // properties or no such route.
        cm.getLinkProperties(n)?.routes
            ?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
            ?.gateway?.hostAddress
    } catch (_: Throwable) { null }

    /**
     * 本机在当前网络上的 IPv4。
     */
    private fun localIp(): String? = try { linkAddress() ?: run {
      val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
      // connectionInfo reports the address as a packed int; 0 means none and gives null.
      wm?.connectionInfo?.let { if (it.ipAddress != 0) ipv4(it.ipAddress) else null }
    } } catch (_: Throwable) { null }

    private fun linkAddress(): String? = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        val n = wifiNetwork ?: return null
        cm.getLinkProperties(n)?.linkAddresses
            ?.firstOrNull { it.address is Inet4Address }?.address?.hostAddress
    } catch (_: Throwable) { null }

    /** 候选探测清单：网关优先，其后是常见地址。 */
    fun candidates(): List<String> = buildList {
        // The gateway goes first so it is probed first. toSet() keeps insertion order and drops
        // the gateway if it repeats a fixed entry.
        gateway()?.let { add(it) }
        addAll(listOf("", "", "", "", "", ""))
    }.toSet().toList()

    /** 给 UI 用的当前 Wi‑Fi 提示。 */
    fun currentWifiHint(): String {
        // When a gateway is known, the hint is that gateway's address.
        gateway()?.let { return "$it" }
        val net = try { wifiNetwork != null } catch (_: Throwable) { false }
        return if (net) "" else ""
    }

    /**
     * 网络诊断快照：系统看到的网络、网关、Wi-Fi 连接信息与周边热点。
     */
    fun netSnapshot(): List<String> {
        // Each section below runs in its own runCatching, so one failing system call adds an error
        // line instead of losing the whole snapshot.
        val out = ArrayList<String>()
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm == null) { out.add("ConnectivityManager 不可用"); return out }

        runCatching {
            val n = cm.activeNetwork
            out.add("" + if (n == null) "无（系统没有默认网络）" else describe(cm, n))
        }.onFailure { out.add("${it.javaClass.simpleName}") }

        out.add("")
        runCatching {
            val all = cm.allNetworks
            if (all.isEmpty()) out.add("")
            for (n in all) out.add("  - ${describe(cm, n)}")
        }.onFailure { out.add("${it.javaClass.simpleName}") }

        out.add(if (wifiNetwork == null) "" else "")

        // Uses the same gateway lookup that candidates() puts first in the probe order.
        val dvr = gateway()
        out.add("探测到的网关: ${dvr ?: ""}")

      // The return exits only this runCatching block, so the SSID and scan sections after it still
      // run when WifiManager is missing.
      runCatching {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE)
                as? WifiManager ?: run { out.add("WifiManager 不可用"); return@runCatching }
            @Suppress("DEPRECATION")
            val info = wm.connectionInfo
            if (info == null) out.add("")
            else {
                out.add("${info.ssid ?: "?"}")
                out.add("${info.bssid ?: "?"}")
                out.add("${ipv4(info.ipAddress)}${info.frequency}${info.linkSpeed}${info.rssi}")
            }
            @Suppress("DEPRECATION")
            val dhcp = wm.dhcpInfo
            if (dhcp == null) out.add("")
            else {
                out.add("${ipv4(dhcp.ipAddress)}${ipv4(dhcp.gateway)}${ipv4(dhcp.netmask)}")
                out.add("${ipv4(dhcp.dns1)}  DNS2 ${ipv4(dhcp.dns2)}  server ${ipv4(dhcp.serverAddress)}")
            }
        }.onFailure { out.add("${it.javaClass.simpleName}: ${it.message ?: ""}") }

        // Classifies the current SSID in order: unreadable, matched by RecorderWifi.matches, equal
        // (ignoring case) to the last SSID that connected successfully, or anything else.
        val cur = RecorderWifi.currentSsid(context)
        val credPair = RecorderWifi.lastCredential(context)
        val recorded = cur != null && credPair != null && cur.equals(credPair.first, true)
        out.add("" + when {
            cur == null -> "读不到当前 SSID（缺权限或系统限制）"
            RecorderWifi.matches(cur) -> "$cur"
            recorded -> "$cur ✓（上次连成过的那个）"
            else -> "$cur"
        })
        // Only the saved credential's length is shown, never its text.
        val credLine = credPair?.let { "${it.first}${it.second.length}" }
            ?: "还没有（本次安装还没连成过记录仪热点）"
        out.add("上次连成的热点: $credLine")

        // An empty scan result shows the reason returned with it; otherwise each nearby hotspot
        // gets one line with its signal level.
        val (nearby, err) = RecorderWifi.scanNearby(context)
        if (nearby.isEmpty()) {
            out.add("周边 GEELY_*: 没扫到（${err ?: ""}")
        } else for (r in nearby) {
            val ssid = r.SSID
            val rssi = r.level
            val enc = r.capabilities
            out.add("周边 GEELY_*: $ssid  $rssi${if (enc.contains("")) "" else ""}")
        }
        return out
    }

    /**
     * Joins the transports with "+", e.g. "WIFI" or "CELLULAR+…", and uses OTHER when none match.
     * A network with no capabilities is described only by its toString().
     */
    private fun describe(cm: ConnectivityManager, n: Network): String {
        val caps = cm.getNetworkCapabilities(n) ?: return "$n（无能力信息）"
        val kind = buildList {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("WIFI")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("CELLULAR")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ETHERNET")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("")
        }.joinToString("+").ifBlank { "OTHER" }
        // INTERNET=系统判定它能上公网；VALIDATED=通过了系统的连通性校验。
        val inet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val ok = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        return "[$kind$inet$ok"
    }

    private fun ipv4(v: Int): String =
        if (v == 0) "0.0.0.0" else "${v and 0xff}.${(v shr 8) and 0xff}.${(v shr 16) and 0xff}.${(v shr 24) and 0xff}"

    /** 先听 UDP 心跳，再试候选 IP，最后扫网段。 */
    fun discover(): RecorderDevice? {
        // Without a Wi-Fi network nothing is probed and null is returned at once.
        if (wifiNetwork == null) { note("${currentWifiHint()}"); return null }
        val t0 = SystemClock.elapsedRealtime()
        note("── 开始查找 · ${currentWifiHint()}${localIp() ?: "?"}")
        // Heartbeat addresses are probed first, but only until 4 s have passed since discovery
        // began. The time check runs before each probe, so one slow probe can overrun it.
        for (ip in heartbeatIps()) {
            if (SystemClock.elapsedRealtime() - t0 > 4000) break
            probe(ip, "")?.let { return it }
        }
        // Candidate addresses are probed with no time cap. An address already tried from a
        // heartbeat is probed again.
        for (ip in candidates()) probe(ip, "")?.let { return it }
        // The /24 scan gets the same t0, so its 30 s budget counts time already spent above.
        val scanned = subnetScan(t0)
        if (scanned == null) note("── 查找结束：网关、常见地址、网段扫描都没找到（耗时 ${elapsed(t0)}")
        return scanned
    }

    /**
     * 在两个端口上短暂监听记录仪的 UDP 心跳，收集发送方与报文里的私网 IPv4。
     */
    private fun heartbeatIps(): List<String> {
        // A LinkedHashSet keeps the order in which addresses arrive and drops repeats.
        val ips = LinkedHashSet<String>()
        val net = wifiNetwork ?: return emptyList()
        for (port in intArrayOf(49142, 53296)) {
            var sock: DatagramSocket? = null
            try {
                // reuseAddress must be set before bind, which is why the socket is created unbound
                // with a null address.
                sock = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(port)) }
                // Binding to the Wi-Fi network is best effort; if it fails, listening continues on
                // whatever network receives the packets.
                try { net.bindSocket(sock) } catch (_: Throwable) {}
                sock.soTimeout = 700
                val buf = ByteArray(4096)
                // Each port is listened to for about 800 ms. A 700 ms receive timeout keeps the
                // loop checking that deadline, so the two ports together take roughly 1.6 s.
                val dl = SystemClock.elapsedRealtime() + 800
                while (SystemClock.elapsedRealtime() < dl) {
                    val p = DatagramPacket(buf, buf.size)
                    val got = try { sock.receive(p); true } catch (_: Throwable) { false }
                    if (got) {
                        val body = String(p.data, 0, p.length, Charsets.UTF_8)
                        val db = Regex("").find(body)?.groupValues?.getOrNull(1)
                        val sender = p.address?.hostAddress
                        // Both the sender and the address found in the packet body are kept, but
                        // only if they pass isPrivateIpv4.
                        listOfNotNull(db, sender).filter { isPrivateIpv4(it) }.forEach { ips.add(it) }
                        note("$port$sender$db")
                    }
                }
            } catch (t: Throwable) { note("$port${t.javaClass.simpleName}") }
            finally { try { sock?.close() } catch (_: Throwable) {} }
        }
        return ips.toList()
    }

    /** 扫手机所在 /24 网段找记录仪 */
    private fun subnetScan(t0: Long): RecorderDevice? {
        // Returns null when the phone has no IPv4 address or it is not a private address, so a
        // public network is never scanned.
        val local = localIp() ?: return null
        if (!isPrivateIpv4(local)) return null
        val prefix = local.substringBeforeLast('.') + "."
        // 16 threads probe the 253 other hosts of the /24. Probes are quiet, so only the hit is
        // logged.
        val results = Executors.newFixedThreadPool(16)
        val found = AtomicReference<RecorderDevice?>(null)
        note("$prefix")
        try {
            for (i in 1..254) {
                val ip = "$prefix$i"
                if (ip == local) continue
                results.execute {
                    // Tasks that start after a hit, or more than 30 s after discovery began,
                    // return at once without any network I/O.
                    if (found.get() != null) return@execute
                    if (SystemClock.elapsedRealtime() - t0 > 30000) return@execute
                    val dev = probe(ip, "", quiet = true)  // 静默探测，只记扫中的地址
                    if (dev != null && found.compareAndSet(null, dev)) note("$ip")
                }
            }
            // The calling thread polls every 120 ms for a hit, for up to 32 s, slightly longer
            // than the tasks' 30 s cutoff.
            val dl = SystemClock.elapsedRealtime() + 32000
            while (found.get() == null && SystemClock.elapsedRealtime() < dl) {
                Thread.sleep(120)
            }
        } catch (_: InterruptedException) {
            note("")
        } finally {
            // shutdownNow interrupts probes still running and drops queued ones. found keeps the
            // first device set by compareAndSet.
            results.shutdownNow()
        }
        return found.get()
    }

    private fun probe(ip: String, source: String, quiet: Boolean = false): RecorderDevice? {
        val t0 = SystemClock.elapsedRealtime()
        val base = viaHost("http://$ip")
        // 用户已锁定 vcam：先探 vcam
        if (pinned == DvrFamily.VCAM) {
            // With vcam pinned, the vcam endpoint is tried before Novatek. If it does not answer
            // like a recorder, the normal order below still runs.
            val cmd = getText("$base/vcam/cmd.cgi?cmd=API_GetBaseInfo", 2, 500, 120_000)
            if (cmd != null && looksLikeRecorder(cmd)) {
                accept(ip, base, DvrFamily.VCAM, "vcam · $source")
                if (!quiet) note("$base$source${elapsed(t0)}")
                return RecorderDevice(base, "vcam · $source")
            }
        }
        // Novatek：2s/500ms，最多读 120000 字节
        val novatek = getText("$base/cgi-bin/Config.cgi?action=get&property=DVR", 2, 500, 120_000)
        // A Novatek hit reports family.label after accept(), so a pinned protocol's label is shown
        // rather than NOVATEK.
        if (novatek != null && looksLikeRecorder(novatek)) {
            accept(ip, base, DvrFamily.NOVATEK, "$source")
            if (!quiet) note("$base$source${elapsed(t0)}")
            // The label is read after accept() has updated family.
            return RecorderDevice(base, "${family.label}$source")
        }
        // 再试 vcam 接口
        val cmd = getText("$base/vcam/cmd.cgi?cmd=API_GetBaseInfo", 2, 500, 120_000)
        if (cmd != null && looksLikeRecorder(cmd)) {
            accept(ip, base, DvrFamily.VCAM, "vcam · $source")
            if (!quiet) note("$base$source${elapsed(t0)}")
            return RecorderDevice(base, "vcam · $source")
        }
        // quiet only suppresses these per-address lines; accept() still logs a hit.
        if (!quiet) note("$base 不是记录仪 · ${elapsed(t0)}")
        return null
    }

    /**
     * A blank body, or an HTML page whose first 400 characters have no "<xml" tag, is rejected.
     * Anything else passes if it has an '=', an xml or name tag, or a version, firmware, mic or
     * record word.
     */
    private fun looksLikeRecorder(body: String): Boolean {
        if (body.isBlank()) return false
        val head = body.take(400).lowercase()
        if (head.contains("<html") && !head.contains("<xml")) return false
        return body.contains('=') || body.contains("<xml", ignoreCase = true) ||
            body.contains("<name>", ignoreCase = true) ||
            body.contains(Regex("(?i)(version|fwver|firmware|mic|record)"))
    }

    /**
     * Stores the address and chooses family. A pinned protocol always wins. A vcam hit leaves
     * family unchanged. Any other hit takes the guessed family.
     */
    private fun accept(ip: String, base: String, guessedFamily: DvrFamily, hit: String) {
        host = ip; baseUrl = base
        family = when {
            pinned != null -> pinned!!
            guessedFamily == DvrFamily.VCAM -> family  // vcam 命中不改协议
            else -> guessedFamily
        }
        note("$base$hit${family.label}")
    }

    /**
     * Looks only at the first two octets. It returns false for null input, a value without exactly
     * four dot-separated parts, or a non-numeric first or second octet.
     */
    private fun isPrivateIpv4(ip: String?): Boolean {
        if (ip == null) return false
        val p = ip.split('.')
        if (p.size != 4) return false
        val a = p[0].toIntOrNull() ?: return false
        val b = p[1].toIntOrNull() ?: return false
        // Accepts 10.x, 172.16–31.x and 192.168.x, plus the other prefixes listed in the
        // expression.
        return a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168) || (a == 193 && b == 168) || a == 127
    }

    /**
     * 读普通与紧急两类列表，合并去重后排序。
     */
    fun listAll(onStage: (String) -> Unit = {}): List<RecorderClip> {
        // Returns an empty list until discover() or attach() has set baseUrl.
        val base = baseUrl ?: return emptyList()
        note("── 开始读列表 $base${family.label}")
        // Normal clips are read before emergency clips, so on a duplicate path the normal entry is
        // the one kept below.
        var normal = listCategory(false, onStage)
        var emg = listCategory(true, onStage)
        // 两类都为空且未锁定协议：换另一种方案再试
        if (normal.isEmpty() && emg.isEmpty() && pinned == null) {
            // The alternate scheme is MSTAR, unless the current scheme already is MSTAR, in which
            // case it is NOVATEK.
            val other = if (family == DvrFamily.MSTAR) DvrFamily.NOVATEK else DvrFamily.MSTAR
            note("两种分类都为空，换方案 ${other.label}")
            family = other
            normal = listCategory(false, onStage)
            emg = listCategory(true, onStage)
            if (normal.isEmpty() && emg.isEmpty()) {
                // If the alternate scheme also returns nothing, family is set back. For the two
                // schemes this ends on the original value, and nothing is saved.
                family = if (other == DvrFamily.MSTAR) DvrFamily.NOVATEK else DvrFamily.MSTAR
            } else {
                // Only a scheme that actually returned clips is saved for the next run.
                prefs.edit().putString("family", family.name).apply()
            }
        }
        // 两类都为空时改走目录遍历
        if (normal.isEmpty() && emg.isEmpty()) {
            // The directory walk's result is returned as is, already sorted. When the walk is also
            // empty, the code falls through and returns an empty list.
            note("")
            val byDir = listByDirectory()
            if (byDir.isNotEmpty()) return byDir
        }
        // Removes repeated paths across the two categories, keeping the first one seen.
        val seen = HashSet<String>()
        val out = ArrayList<RecorderClip>()
        for (c in (normal + emg)) if (seen.add(c.path)) out.add(c)
        note("${normal.size}${emg.size}${out.size}")
        // Newest first by timeMs. Clips with equal times, including 0 when no time was found, are
        // ordered by path, descending.
        return out.sortedWith(compareByDescending<RecorderClip> { it.timeMs }.thenByDescending { it.path })
    }

    /** 按分类翻页，直到不足一页。 */
    fun listCategory(emergency: Boolean, onStage: (String) -> Unit = {}): List<RecorderClip> {
        // Pages through one category until a short page, a failed read, three pages in a row
        // adding nothing, or the loop limits.
        val base = baseUrl ?: return emptyList()
        val tag = if (emergency) "" else ""
        // 依次尝试的分页大小；首页拿不到就换下一个（MSTAR 固定 32）
        val counts = intArrayOf(4)
        // ci selects the page size from counts. An empty first page moves to the next size only
        // while one remains.
        var ci = 0
        var count = if (family == DvrFamily.MSTAR) 32 else counts[ci]
        val acc = LinkedHashMap<String, RecorderClip>()
        // from is the offset of the next page. pages and nonGrowing bound the loop even when the
        // device keeps repeating the same page.
        var from = 0; var pages = 0; var nonGrowing = 0
        // Hard limits of 200 pages and offset 200,000 stop the loop even if the device never
        // returns a short page.
        while (from < 200_000 && pages < 200) {
            pages++
            if (Thread.currentThread().isInterrupted) break
            val url = "$base/cgi-bin/Config.cgi?action=dir&property=${property(emergency)}&format=all&count=$count&from=$from"
            // A 20 s read timeout and a 16 MiB cap, because one page can be a large listing.
            val body = getText(url, 20, 2500, 16 * 1024 * 1024)
            if (body.isNullOrBlank()) {
                // A page-size change is tried only on the first page and never for MSTAR; later
                // failures stop paging.
                if (from == 0 && family != DvrFamily.MSTAR && ci < counts.lastIndex) {
                    ci++; count = counts[ci]
                    note("$tag$count 拿不到，改试下一个分页大小")
                    continue
                }
                break
            }
            lastRaw = body
            // parseListing's raw count drives paging, not the number of clips parsed.
            val page = parseListing(body)
            val before = acc.size
            for (c in page.clips) {
                // A clip stays marked as emergency if its path looks like one even when it comes
                // from the normal category; the reverse never happens.
                val e = if (emergency || c.emergency) true else false
                acc[c.path] = c.copy(emergency = e)
            }
            onStage("$tag${acc.size}")
            // A page with fewer path entries than requested is taken as the last page. E.g. count
            // 32 with 20 paths stops here.
            if (page.raw < count) break
            // acc is keyed by path, so a page that only repeats known paths does not grow it.
            // Three such pages in a row stop paging.
            if (acc.size == before) {
                if (++nonGrowing >= 3) { note("$tag 连续三页没有新增，停止翻页"); break }
            } else nonGrowing = 0
            // Moves forward by the number of paths actually returned, at least 1, so an empty page
            // can never stall the offset.
            from += page.raw.coerceAtLeast(1)
        }
        note("$tag${acc.size}$pages")
        return acc.values.toList()
    }

    /** 各方案的分类参数名不同。 */
    private fun property(emergency: Boolean) = when (family) {
        DvrFamily.MSTAR -> if (emergency) "" else "MOVIE"
        else -> if (emergency) "EVENT" else "NORMAL"
    }

    /**
     * clips are the parsed entries. raw is the count that listCategory uses to advance the page
     * offset.
     */
    private class Listing(val clips: List<RecorderClip>, val raw: Int)

    /** SAX 流式解析目录列表；解析不出片段时用正则从正文里捞路径 */
    private fun parseListing(body: String): Listing {
        /**
         * Keyed by normalized path, so a repeated file entry replaces the earlier one but keeps
         * its first position.
         */
        val out = LinkedHashMap<String, RecorderClip>()
        var rawPathCount = 0
        /**
         * The element stack lets the handler tell whether an element is a direct child of file.
         */
        val stack = ArrayDeque<String>()
        val text = StringBuilder()
        fun commit(entry: MutableMap<String, String>) {
            val clip = clipOf(entry) ?: return
            out.put(clip.path, clip)
        }
        try {
            val spf = SAXParserFactory.newInstance().apply {
                isNamespaceAware = false
                // External entities are turned off where the parser supports it, so a listing
                // cannot make the parser fetch other resources. An unsupported feature is ignored.
                try { setFeature("http://xml.org/sax/features/external-general-entities", false) } catch (_: Throwable) {}
                try { setFeature("http://xml.org/sax/features/external-parameter-entities", false) } catch (_: Throwable) {}
            }
            val parser = spf.newSAXParser()
            val handler = object : DefaultHandler() {
                // Holds the child values of the current file element. It is cleared at each file
                // start and at container ends.
                private val file = HashMap<String, String>()
                override fun characters(ch: CharArray, start: Int, length: Int) {
                    // Text inside debug is dropped, and debug is never pushed, so it also does not
                    // interrupt the surrounding element's text.
                    if (stack.lastOrNull() == "debug") return
                    text.append(ch, start, length)
                }
                override fun startElement(uri: String?, ln: String?, qn: String, att: Attributes) {
                    // Tag names are matched in lower case, using the local name when the parser
                    // gives one and the qualified name otherwise.
                    val name = (ln?.takeIf { it.isNotEmpty() } ?: qn).lowercase()
                    if (name != "debug") {
                        text.setLength(0)
                        stack.addLast(name)
                    }
                    // A new file element starts an empty entry. A direct child other than prop is
                    // registered with an empty value before its text arrives.
                    if (name == "file") { file.clear() }
                    else if (stack.getOrNull(stack.lastIndex - 1) == "file" && name != "prop") file[name] = ""
                }
                // The text buffer is reset at each start and end, so an element's value is only
                // the text since its last child closed.
                override fun endElement(uri: String?, ln: String?, qn: String) {
                    val name = (ln?.takeIf { it.isNotEmpty() } ?: qn).lowercase()
                    when (name) {
                        "debug" -> {}  // 不入栈、不读字符
                        "path" -> {
                            // Each path element counts toward raw, even one whose file does not
                            // end up as a clip.
                            rawPathCount++
                            file[name] = normalize(text.toString().trim())
                        }
                        "prop", "files" -> {}
                        "file" -> commit(file)
                        "response", "files_list", "files_rear_list",
                        "files_collision_list", "files_parking_list" -> { file.clear() }
                        else -> if (stack.getOrNull(stack.lastIndex - 1) == "file" && name != "file") {
                            file[name] = text.toString().trim()
                        }
                    }
                    // The stack is popped only when the closing name matches the top, so a
                    // mismatched close does not unbalance it.
                    if (name != "debug" && stack.lastOrNull() == name) stack.removeLast()
                    if (name != "debug") text.setLength(0)
                }
            }
            // A parse error is caught below; entries committed before the error are kept.
            parser.parse(body.byteInputStream(), handler)
        } catch (_: Throwable) {
        }
        /**
         * When no entries came out, paths are taken from the raw text by pattern. These clips have
         * size 0, duration 0, no emergency flag, and a time taken only from the file name.
         */
        if (out.isEmpty()) {
            val vid = Regex("", RegexOption.IGNORE_CASE)
            for (m in vid.findAll(body)) {
                val p = m.value
                // Matches shorter than 5 or longer than 300 characters are skipped.
                if (p.length !in 5..300) continue
                val path = normalize(p)
                if (path in out) continue
                out[path] = RecorderClip(path, path.substringAfterLast('/'), 0L, timeFromName(path.substringAfterLast('/')), 0, false)
            }
        }
        // 分页按原始 path 节点数推进；没有时取解析出的条数
        val raw = if (rawPathCount > 0) rawPathCount else out.size
        /**
         * E.g. 32 path nodes where only 30 look like video give 30 clips but raw 32, so paging
         * still moves forward by 32.
         */
        return Listing(out.values.toList(), raw)
    }

    /** 单个文件节点 → 片段；取第一个像视频路径的值。 */
    internal fun clipOf(e: Map<String, String>): RecorderClip? {
        // The entry is a HashMap, so "first" follows hash order, not document order. Values
        // containing '?' are skipped.
        val raw = e.values.firstOrNull { it.length in 5..300 && mediaExt.containsMatchIn(it) && '?' !in it } ?: return null
        val path = normalize(raw)
        val name = path.substringAfterLast('/')
        // The first non-blank key in the list supplies the value.
        val size = pickLong(e, listOf("size", "filesize", "bytes", "file_size", "length"))
        // An explicit time field is used only when it parses to a positive value; otherwise the
        // time comes from the file name.
        val epoch = parseTime(pick(e, listOf("time", "date", "mtime", "datetime", "starttime", "created"))).takeIf { it > 0 }
            ?: timeFromName(name)   // 没有时间字段时从文件名取
        // Accepts plain seconds or colon-separated parts, which pickInt converts.
        val dur = pickInt(e, listOf("duration", "", "playtime", "videotime", "seconds"))
        return RecorderClip(path, name, size, epoch, dur, isEmergency(path))
    }

    private fun pick(e: Map<String, String>, keys: List<String>): String? {
        // Keys are tried in list order. The first non-blank value wins, even if it later fails to
        // parse as a number.
        for (k in keys) e[k]?.takeIf { it.isNotBlank() }?.let { return it }
        return null
    }

    /**
     * Decimal text is truncated, e.g. "12.7" gives 12. Unparsable text gives 0.
     */
    private fun pickLong(e: Map<String, String>, keys: List<String>): Long =
        pick(e, keys)?.toLongOrNull() ?: pick(e, keys)?.toDoubleOrNull()?.toLong() ?: 0L

    /**
     * E.g. "01:02:03" folds to (1·60+2)·60+3 = 3723 seconds. Any non-numeric part gives 0.
     */
    private fun pickInt(e: Map<String, String>, keys: List<String>): Int {
        val v = pick(e, keys) ?: return 0
        v.toIntOrNull()?.let { return it }
        val parts = v.split(':')
        if (parts.size >= 2) {
            val nums = parts.mapNotNull { it.trim().toIntOrNull() }
            if (nums.size == parts.size) return nums.fold(0) { acc, n -> acc * 60 + n }
        }
        return 0
    }

    /**
     * Turns backslashes into slashes, removes "/./", and adds a leading slash, e.g. "a\b/./c"
     * gives "/a/b/c". The final "//" replacement makes a single pass.
     */
    private fun normalize(path: String): String {
        var out = path.trim().replace('\\', '/')
        while (out.contains("/./")) out = out.replace("/./", "/")
        out = if (out.startsWith("/")) out else "/$out"
        return out.replace("//", "/")
    }

    /** 路径里带紧急标记的算紧急片段 */
    private fun isEmergency(path: String) =
        Regex("EMR|EVENT|EMERG|SOS|LOCK|紧急", RegexOption.IGNORE_CASE).containsMatchIn(path)

    /**
     * Returns epoch milliseconds, or 0 when nothing parses.
     */
    private fun parseTime(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        val s = raw.trim()
        // Integers below 10^10 are taken as seconds and scaled, e.g. 1,000,000 gives 1,000,000,000
        // ms. Larger values are taken as milliseconds already.
        s.toLongOrNull()?.let { return if (it < 10_000_000_000L) it * 1000 else it }
        val fmts = listOf(
            "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd HH:mm", "yyyy-MM-dd HH:mm",
            "", "", ""
        )
        for (f in fmts) {
            // Patterns are tried in order with lenient parsing, so the first that accepts the text
            // wins. A failing pattern moves on to the next.
            try { return SimpleDateFormat(f, Locale.getDefault()).apply { isLenient = true }.parse(s)?.time ?: continue } catch (_: Throwable) {}
        }
        return 0L
    }

    /** 从文件名里解析拍摄时间。 */
    private fun timeFromName(name: String): Long {
        // Dashes become underscores before the general parser is tried, and only a positive result
        // is used.
        parseTime(name.substringBeforeLast('.').replace('-', '_')).takeIf { it > 0 }?.let { return it }
        // A regex match is reassembled from six groups and parsed in the device's default time
        // zone. Any failure gives 0.
        Regex("").find(name)?.let { m ->
            val g = m.groupValues
            try { return SimpleDateFormat("", Locale.getDefault()).parse("${g[1]}${g[2]}${g[3]}${g[4]}${g[5]}${g[6]}")?.time ?: 0L } catch (_: Throwable) {}
        }
        return 0L
    }

    /** 分类列表拿不到时：从根目录逐层读 dir，收集视频文件。 */
    private fun listByDirectory(): List<RecorderClip> {
        // Walks directories breadth-first, starting from the initial queue entry.
        val base = baseUrl ?: return emptyList()
        val found = LinkedHashMap<String, RecorderClip>()
        val queue = ArrayDeque<String>().apply { add("") }
        val seenDirs = HashSet<String>()
        var visited = 0
        // At most 24 directories are read, so a deep or looping tree cannot run on forever.
        while (queue.isNotEmpty() && visited < 24) {
            val dir = queue.removeFirst()
            // seenDirs stops a directory from being read twice when several parents list it.
            if (!seenDirs.add(dir)) continue
            visited++
            val enc = enc(dir)
            // The three URL forms are tried in order, and the first whose body gives clips or
            // subdirectories is used for this directory.
            for (url in listOf(
                "$base/cgi-bin/Config.cgi?action=dir&property=file&path=$enc&format=all&count=400",
                "$base/cgi-bin/Config.cgi?action=dir&property=file&path=$enc",
                "$base/cgi-bin/Config.cgi?action=dir&path=$enc&format=all&count=400"
            )) {
                // A shorter timeout and a 2 MiB cap than category paging, because many directories
                // may be read.
                val body = getText(url, 8, 1500, 2 * 1024 * 1024) ?: continue
                if (body.isBlank()) continue
                lastRaw = body
                val page = parseListing(body)
                // Subdirectory names are taken from the raw body by pattern, separately from the
                // XML clip parse.
                val sub = Regex("").findAll(body).mapNotNull { it.groupValues.getOrNull(1) }.toList()
                if (page.clips.isNotEmpty() || sub.isNotEmpty()) {
                    page.clips.forEach { found[it.path] = it }
                    // Each directory adds at most 10 subdirectories, sorted, under 120 characters,
                    // and not yet visited.
                    sub.filter { it.length < 120 && it !in seenDirs }.sorted().take(10).forEach { queue.add(normalize(it)) }
                    break
                }
            }
        }
        note("$visited${found.size}")
        return found.values.sortedWith(compareByDescending<RecorderClip> { it.timeMs }.thenByDescending { it.path })
    }

    /**
     * 流式下载 + 断点续传：Range 接上次偏移，HTTP 206 则 append；
     * 非 206 则从零写。chunk=128KiB，每跨过 256KiB 回调一次 onProgress。
     */
    fun download(path: String, dest: File, onProgress: (done: Long, total: Long) -> Unit): Boolean {
        // Returns false without a request when no dashcam has been found yet.
        val base = baseUrl ?: run { note("下载中止：还没找到记录仪"); return false }
        // An existing partial file is resumed from its length. If it cannot be written, the
        // download restarts from zero.
        var offset = if (dest.exists()) dest.length() else 0L
        if (offset > 0 && !dest.canWrite()) offset = 0
        val url = base + enc(path)
        val t0 = SystemClock.elapsedRealtime()
        val req = Request.Builder().url(url).apply {
            if (offset > 0) header("Range", "bytes=$offset-")
        }.get().build()
        val call = client(30, 4000).newCall(req)
        activeCall = call
        return try {
            call.execute().use { resp ->
                if (!resp.isSuccessful) { note("$path → HTTP ${resp.code}${elapsed(t0)}"); return false }
                val body = resp.body ?: run { note("$path → HTTP ${resp.code}"); return false }
                // Appends only when the server answers 206 to a Range request. A 200 means the
                // full file was sent, so the file is rewritten from zero.
                val append = resp.code == 206 && offset > 0
                var done = if (append) offset else 0L
                val clen = body.contentLength()
                // E.g. offset 1,000 and a 206 with Content-Length 500 give total 1,500. An unknown
                // length (-1) makes total not meaningful, which the result check allows for.
                val total = if (append) done + clen else clen
                FileOutputStream(dest, append).use { fos ->
                    body.byteStream().use { ins ->
                        val buf = ByteArray(131_072)
                        while (true) {
                            val n = ins.read(buf); if (n <= 0) break
                            fos.write(buf, 0, n); done += n
                            // Fires when this chunk crossed a 256 KiB boundary: the low 18 bits of
                            // done are smaller than n. E.g. done = 262,244 after n = 131,072
                            // leaves 100.
                            if (done and 0x3FFFFL < n) onProgress(done, total)
                        }
                    }
                    fos.flush()
                }
                onProgress(done, total)
                note("$path$done$total$append${elapsed(t0)}")
                // Success needs at least one byte, and the full total whenever the total is known.
                done > 0 && (total <= 0 || done >= total)
            }
        } catch (t: Throwable) {
            note("$path${t.javaClass.simpleName}: ${t.message?.replace('\n', ' ')?.take(120) ?: ""}${elapsed(t0)}")
            false
        } finally { activeCall = null }
    }

    /** 取消当前 HTTP 传输。 */
    fun cancelActive() { try { activeCall?.cancel() } catch (_: Throwable) {}; note("已取消当前传输") }

    /**
     * 已知地址与协议时直接挂上，跳过探测。
     */
    fun attach(base: String, fam: DvrFamily) {
        // No probe runs here, so pinned is not applied and the address is not checked.
        baseUrl = base
        family = fam
        host = base.removePrefix("http://").substringBefore(':').substringBefore('/')
    }

    /**
     * 按 Range 打开片段流，供播放使用；失败返回 null。
     */
    fun openRange(path: String, range: String?): Response? {
        // The caller owns the returned Response and must close it. An HTTP error status is still
        // returned, not turned into null.
        val base = baseUrl ?: return null
        val req = Request.Builder().url(base + enc(path)).get().apply {
            if (!range.isNullOrBlank()) header("Range", range)
        }.build()
        // A read timeout of 0 means OkHttp never times out reads, so a playback stream can sit
        // idle without failing.
        return try { client(0, 4000).newCall(req).execute() } catch (_: Throwable) { null }
    }

    /**
     * Sends a HEAD request and reads Content-Length. A missing header, a bad value or any failure
     * gives 0.
     */
    fun sizeOf(path: String): Long {
        val base = baseUrl ?: return 0
        return try {
            val req = Request.Builder().url(base + enc(path)).head().build()
            client(8, 4000).newCall(req).execute().use { it.header("Content-Length")?.toLongOrNull() ?: 0 }
        } catch (_: Throwable) { 0 }
    }

    /**
     * 落到系统相册。Android 10+ 走 MediaStore，
     * 其余版本直接写公共目录再让扫描器收录。
     */
    fun saveToGallery(src: File, displayName: String, mime: String): Boolean {
        val cr = context.contentResolver
        // On API 29 and higher the file goes through MediaStore. On older versions it is written
        // to the public Movies folder.
        return if (Build.VERSION.SDK_INT >= 29) {
            val cv = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Video.Media.MIME_TYPE, mime)
                put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/G-Panel")
                // IS_PENDING hides the entry from other apps until the copy finishes and the flag
                // is cleared below.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            // A failed insert ends with false before anything is copied.
            val uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv) ?: return false
            val ok = runCatching {
                cr.openOutputStream(uri)?.use { out -> src.inputStream().use { it.copyTo(out) } } != null
            }.getOrDefault(false)
            // The pending flag is cleared even when the copy failed. On failure the row is then
            // deleted so no empty entry is left behind.
            cv.clear(); cv.put(MediaStore.Video.Media.IS_PENDING, 0)
            runCatching { cr.update(uri, cv, null, null) }
            if (!ok) runCatching { cr.delete(uri, null, null) }
            ok
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "G-Panel")
            // Fails only when the folder is missing and cannot be created.
            if (!dir.exists() && !dir.mkdirs()) return false
            val to = File(dir, displayName)
            // The copy overwrites any file with the same name. The media scanner is asked to index
            // it only after a successful copy.
            runCatching { src.copyTo(to, true) }.isSuccess.also {
                if (it) runCatching { MediaScannerConnection.scanFile(context, arrayOf(to.absolutePath), arrayOf(mime), null) }
            }
        }
    }

    /**
     * Picks the MIME type from the lower-cased extension; unlisted extensions get video/mp4.
     */
    fun mimeOf(name: String): String = when (name.substringAfterLast('.').lowercase()) {
        "" -> "video/mp2t"; "mkv" -> "video/x-matroska"
        "" -> "video/quicktime"; "avi" -> "video/x-msvideo"
        else -> "video/mp4"
    }

    fun status(): DvrStatus {
        // Without a base URL an empty DvrStatus is returned.
        val base = baseUrl ?: return DvrStatus()
        val raw = mutableMapOf<String, String>()
        // 各属性读到的键值都并入 raw
        val most = listOf("Camera.Menu.*", "Camera.Menu.CardInfo.*", "")
        // Each property query that returns a non-blank body adds its key-value pairs to raw. A key
        // seen again later overwrites the earlier value.
        for (p in most) {
            val body = getText("$base/cgi-bin/Config.cgi?action=get&property=${enc(p)}", 6, 2000, 200_000)
            if (body.isNullOrBlank()) continue
            lastRaw = body
            parseKeyValues(body, raw)
        }
        // The vcam info endpoint is asked only when none of the property queries returned a value.
        if (raw.isEmpty()) {
            val body = getText("$base/vcam/cmd.cgi?cmd=API_GetBaseInfo", 6, 2000, 200_000)
            if (!body.isNullOrBlank()) { lastRaw = body; parseKeyValues(body, raw) }
        }
        // Keys are tried in argument order, each matched without regard to case, and the first
        // that matches supplies the value.
        fun g(vararg keys: String): String? = keys.firstNotNullOfOrNull { k ->
            raw.entries.firstOrNull { it.key.equals(k, ignoreCase = true) }?.value }
        // micOn and recording stay null when no key was found, so the caller can tell unknown from
        // off.
        return DvrStatus(
            micOn = g("SoundRecord", "MicSwitch", "mic_switch")
                ?.let { it.equals("", true) || it == "1" || it.equals("true", true) },
            recording = g("Record", "record_status", "recording")
                ?.let { it.equals("", true) || it == "1" || it.equals("true", true) },
            totalBytes = kb(g("TotalSize", "sdcapacity", "total")),
            freeBytes  = kb(g("FreeSize", "sdspare", "free")),
            usedNormal = kb(g("usedNormalSpace", "normal")),
            usedEvent  = kb(g("usedEventSpace", "event")),
            usedPhoto  = kb(g("usedPhotoSpace", "photo")),
            firmware = g("FWversion", "version", "Camera.Menu.FWversion").orEmpty(),
            soc      = g("").orEmpty(),
            mcu      = g("").orEmpty(),
            raw = raw
        )
    }

    /**
     * Lines are split at their first '='. A line whose '=' is the first or last character is
     * skipped.
     */
    private fun parseKeyValues(body: String, out: MutableMap<String, String>) {
        body.lineSequence().forEach { ln ->
            val t = ln.trim(); if (t.isEmpty()) return@forEach
            val i = t.indexOf('='); if (i <= 0 || i >= t.length - 1) return@forEach
            out[t.substring(0, i).trim()] = t.substring(i + 1).trim()
        }
        // Pattern matches only fill keys that no line has already set.
        Regex("").findAll(body).forEach { out.putIfAbsent(it.groupValues[1], it.groupValues[2].trim()) }
    }

    // 不超过 1e9 的数值按 KB 换算成字节，更大的视为已是字节
    private fun kb(v: String?): Long { val n = v?.toLongOrNull() ?: return 0
        // E.g. "1024" gives 1,048,576 bytes. 2,000,000,000 is kept as it is, and non-numeric text
        // gives 0.
        return if (n <= 1_000_000_000L) n * 1024 else n }

    /**
     * Sends the SoundRecord property with the value for the requested state and logs the result.
     */
    fun setMic(on: Boolean): Boolean {
        val base = baseUrl ?: return false
        val v = if (on) "" else "OFF"
        val ok = tryCommand("$base/cgi-bin/Config.cgi?action=set&property=SoundRecord&value=$v")
        note("$v" + if (ok) "" else "")
        return ok
    }

    /**
     * Asks the device to format SD0 through the same set command path.
     */
    fun formatCard(): Boolean {
        val base = baseUrl ?: return false
        val ok = tryCommand("$base/cgi-bin/Config.cgi?action=set&property=SD0&value=format")
        note(if (ok) "" else "")
        return ok
    }

    private fun tryCommand(url: String): Boolean {
        val t0 = SystemClock.elapsedRealtime()
        return try {
            client(20, 3000).newCall(Request.Builder().url(url).get().build()).execute().use { r ->
                val text = r.body?.string().orEmpty()
                note("$url → HTTP ${r.code}${elapsed(t0)}${text.trim().take(200).replace('\n',' ')}")
                // Any non-2xx response is false. A plain HTTP 200 counts as success whatever the
                // body says.
                r.isSuccessful && (text.contains("", true) || text.contains("0") || r.code == 200)
            }
        } catch (t: Throwable) { note("$url${t.javaClass.simpleName}: ${t.message?.take(80)}"); false }
    }

    /**
     * Reads at most maxBytes and silently truncates anything longer, then decodes as UTF-8.
     * Non-2xx responses and exceptions give null after a trace line.
     */
    private fun getText(url: String, readSec: Long, connectMs: Long, maxBytes: Int): String? {
        val t0 = SystemClock.elapsedRealtime()
        val req = Request.Builder().url(url).get().build()
        return try {
            client(readSec, connectMs).newCall(req).execute().use { r ->
                if (!r.isSuccessful) { note("GET $url → HTTP ${r.code}${elapsed(t0)}"); return null }
                val body = r.body ?: run { note("GET $url → HTTP ${r.code}${elapsed(t0)}"); return null }
                val ins = body.byteStream()
                val buf = ByteArray(65536)
                val out = ByteArrayOutputStream()
                var total = 0
                while (total < maxBytes) {
                    val cap = (maxBytes - total).coerceAtMost(buf.size)
                    val n = ins.read(buf, 0, cap)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    total += n
                }
                // total is the number of bytes actually kept, which can be smaller than the
                // response when the cap was reached.
                note("GET $url → HTTP ${r.code}${elapsed(t0)}$total")
                String(out.toByteArray(), Charsets.UTF_8)
            }
        } catch (t: Throwable) {
            note("GET $url${t.javaClass.simpleName}: ${t.message?.replace('\n',' ')?.take(120) ?: ""}${elapsed(t0)}")
            null
        }
    }

    /**
     * Percent-encodes s with Uri.encode. The result is appended directly after baseUrl for
     * downloads, ranges and HEAD requests.
     */
    private fun enc(s: String) = Uri.encode(s, "")
}
