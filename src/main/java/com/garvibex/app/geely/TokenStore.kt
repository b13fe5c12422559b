/*
 * Persists login credentials, tokens, vehicle capability scan results and the app's last-known
 * control states in one private SharedPreferences file; every setter writes through with apply().
 * A one-time init migration derives the tank_manual flag from a legacy tank_liter value. mergeCaps
 * folds scan hits into capsKnown and a line-based proof text, and showFeature reads them back to
 * decide visibility. The password is XOR-masked and Base64-encoded on write and reversed on read.
 * The token helpers parse the access token's JWT payload to decide whether it can still be used.
 */
package com.garvibex.app.geely

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import com.google.gson.JsonParser

/**
 * 凭据与令牌本地存储（SharedPreferences）。密码以静态混淆后落盘。
 */
class TokenStore(context: Context) {
    /**
     * Uses the application context so the store holds no Activity, and MODE_PRIVATE keeps the file
     * to this app; all properties below share this single file.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("geely_status", Context.MODE_PRIVATE)

    // 迁移：tank_liter ≠ 50（旧默认）视为用户设过手动值，直接升成手动。
    init {
        // Runs only until tank_manual_migrated is written, so a later change to tank_liter never
        // re-triggers it; for example, a stored 60 sets tank_manual=true, while 50 or a missing
        // key only sets the flag.
        if (!prefs.getBoolean("tank_manual_migrated", false)) {
            val old = prefs.getInt("tank_liter", 50)
            prefs.edit()
                .putBoolean("tank_manual_migrated", true)
                .apply { if (old != 50) putBoolean("tank_manual", true) }
                .apply()
        }
    }

    // ---- 密码静态混淆（异或 + Base64，防明文落盘即可） ----
    private val obfKey = byteArrayOf(0x4B, 0x45, 0x59, 0x5F, 0x4B, 0x45, 0x59)

    /**
     * Each UTF-8 byte is XORed with the key byte at index i mod key length, cycling the key over
     * longer input. The result is Base64 on one line (NO_WRAP). Empty input maps to empty, so an
     * unset password stays "".
     */
    private fun obfuscate(raw: String): String {
        if (raw.isEmpty()) return ""
        val data = raw.toByteArray(Charsets.UTF_8).mapIndexed { i, b -> (b.toInt() xor obfKey[i % obfKey.size].toInt()).toByte() }.toByteArray()
        return Base64.encodeToString(data, Base64.NO_WRAP)
    }

    private fun deobfuscate(stored: String): String {
        if (stored.isEmpty()) return ""
        return try {
            val data = Base64.decode(stored, Base64.NO_WRAP)
                .mapIndexed { i, b -> (b.toInt() xor obfKey[i % obfKey.size].toInt()).toByte() }.toByteArray()
            String(data, Charsets.UTF_8)
        } catch (e: Throwable) {
            ""
        }
    }

    // ---- 数据来源（默认 0） ----
    var dataSource: Int
        get() = prefs.getInt("data_source", 0)
        set(value) = prefs.edit().putInt("data_source", value).apply()

    // 自动推算的油箱（升），0 代表尚未推算出。
    var autoTank: Float
        get() = prefs.getFloat("auto_tank", 0f)
        set(value) = prefs.edit().putFloat("auto_tank", value).apply()

    // 座椅是否已探测到。
    var seatDetected: Boolean
        get() = prefs.getBoolean("seat_detected_v2", false)
        set(v) = prefs.edit().putBoolean("seat_detected_v2", v).apply()

    // 入口可见性（Caps）：扫描出这辆车支持哪些能力。
    // caps_known 是已探测到支持的键集合；caps_scanned_at==0 表示还没扫过（未扫时全显示）。
    // caps_proof 给反查用：每个键 -> "field=value"（抓到的响应值，或"（关闭态，无法确认…）"说明）。
    var capsKnown: Set<String>
        get() = prefs.getStringSet("caps_known", emptySet())?.toSet() ?: emptySet()
        set(v) = prefs.edit().putStringSet("caps_known", v.toSet()).apply()

    /**
     * Newline-separated lines of the form feature=field=value; readers split at the first '=', so
     * the value part may itself contain '='.
     */
    var capsProof: String
        get() = prefs.getString("caps_proof", "") ?: ""
        set(v) = prefs.edit().putString("caps_proof", v).apply()

    /**
     * Zero means no non-empty merge has happened yet; showFeature then shows every entry.
     */
    var capsScannedAt: Long
        get() = prefs.getLong("caps_scanned_at", 0L)
        set(v) = prefs.edit().putLong("caps_scanned_at", v).apply()

    // 自动识别总开关（默认开）。关掉就不按探测结果隐藏入口。
    var capsAuto: Boolean
        get() = prefs.getBoolean("caps_auto", true)
        set(v) = prefs.edit().putBoolean("caps_auto", v).apply()

    // 合并扫描结果：非 weak 命中记为确有；weak 命中撤销确有，并记下待核对的说明。
    fun mergeCaps(hits: List<Caps.Hit>) {
        // An empty hit list returns before the timestamp is set, so an empty scan cannot move the
        // store into the "scanned" state and hide everything.
        if (hits.isEmpty()) return
        val known = capsKnown.toMutableSet()
        // Rebuilds the feature-to-proof map from the stored text; lines with no '=' or a leading
        // '=' are dropped, and for a repeated feature the last line wins.
        val proof = capsProof.lineSequence().mapNotNull { line ->
            val i = line.indexOf('='); if (i > 0) line.substring(0, i) to line.substring(i + 1) else null
        }.toMap().toMutableMap()
        // Hits are applied in order, so for one feature the last hit decides; a strong hit
        // followed by a weak one leaves the feature removed from known.
        for (h in hits) {
            if (h.weak) {
                known.remove(h.feature)   // weak：撤销“确有”
                proof[h.feature] = "${h.field}=${h.value}（关闭态，无法确认是没配还是关着）"
            } else {
                known.add(h.feature)
                proof[h.feature] = "${h.field}=${h.value}"
            }
        }
        // These are three separate apply() writes rather than one edit, so the known set, proof
        // text and timestamp are not committed as a single unit.
        capsKnown = known
        capsProof = proof.entries.joinToString("\n") { "${it.key}=${it.value}" }
        capsScannedAt = System.currentTimeMillis()
    }

    // 入口可见性判定：ALWAYS_SHOWN 永显；自动识别关或尚未扫描时全显；否则只显示已探测到的。
    fun showFeature(feature: String): Boolean =
        Caps.ALWAYS_SHOWN.contains(feature) || !capsAuto || capsScannedAt <= 0L || capsKnown.contains(feature)

    // 取某入口记录的响应值（field=value）；无记录→null。
    fun capsProofOf(feature: String): String? =
        capsProof.lineSequence().firstOrNull { it.startsWith("$feature=") }?.substring(feature.length + 1)

    // ---- 车辆与登录状态 ----
    // 座椅加热/通风开关本地记忆（左/右）
    var seatHeatL: Boolean get() = prefs.getBoolean("seat_heat_l", false); set(v) = prefs.edit().putBoolean("seat_heat_l", v).apply()
    /**
     * Like the other one-line flags here, this only remembers the last local toggle; it is not
     * read back from the vehicle.
     */
    var seatHeatR: Boolean get() = prefs.getBoolean("seat_heat_r", false); set(v) = prefs.edit().putBoolean("seat_heat_r", v).apply()
    var seatVentL: Boolean get() = prefs.getBoolean("seat_vent_l", false); set(v) = prefs.edit().putBoolean("seat_vent_l", v).apply()
    var seatVentR: Boolean get() = prefs.getBoolean("seat_vent_r", false); set(v) = prefs.edit().putBoolean("seat_vent_r", v).apply()
    // 空调开关记忆
    var acOn: Boolean get() = prefs.getBoolean("ac_on", false); set(v) = prefs.edit().putBoolean("ac_on", v).apply()
    // 车窗：本地记的开合状态与模式（默认 closed）
    var windowOpen: Boolean get() = prefs.getBoolean("window_open", false); set(v) = prefs.edit().putBoolean("window_open", v).apply()
    /**
     * Both the getString default and the null fallback give "closed", so callers never see null.
     */
    var windowMode: String get() = prefs.getString("window_mode", "closed") ?: "closed"; set(v) = prefs.edit().putString("window_mode", v).apply()
    // 后备箱开合本地记忆
    var trunkOpenLocal: Boolean get() = prefs.getBoolean("trunk_open_local", false); set(v) = prefs.edit().putBoolean("trunk_open_local", v).apply()
    // 天窗/遮阳帘开合本地记忆
    var sunroofOpen: Boolean get() = prefs.getBoolean("sunroof_open", false); set(v) = prefs.edit().putBoolean("sunroof_open", v).apply()
    var sunshadeOpen: Boolean get() = prefs.getBoolean("sunshade_open", false); set(v) = prefs.edit().putBoolean("sunshade_open", v).apply()
    // 天窗候选值（默认 0）
    var sunroofCandidate: Int get() = prefs.getInt("sunroof_candidate", 0); set(v) = prefs.edit().putInt("sunroof_candidate", v).apply()
    // 净化开关记忆
    var purifyOn: Boolean get() = prefs.getBoolean("purify_on", false); set(v) = prefs.edit().putBoolean("purify_on", v).apply()
    /**
     * Empty string when no plate has been saved.
     */
    var plate: String
        get() = prefs.getString("plate", "") ?: ""
        set(value) = prefs.edit().putString("plate", value).apply()

    // 用户可改的油箱容量（升），默认 50。
    var tankLiter: Int
        get() = prefs.getInt("tank_liter", 50)
        set(value) = prefs.edit().putInt("tank_liter", value).apply()

    // 油箱手动开关：默认 false=自动，开了固定用 tankLiter。
    var tankManual: Boolean
        get() = prefs.getBoolean("tank_manual", false)
        set(value) = prefs.edit().putBoolean("tank_manual", value).apply()

    // 实际使用的油箱容量：手动→tankLiter；自动推算值大于 20 升→用它；否则落回 tankLiter。
    fun effectiveTank(): Int = when {
        // Manual mode always wins. Otherwise an auto estimate above 20 is truncated: 48.7 gives
        // 48. An estimate of 0 (not yet derived) or 15 falls back to tankLiter.
        tankManual -> tankLiter                     // 手动固定值
        autoTank > 20f -> autoTank.toInt()          // 已有可用的自动推算值
        else -> tankLiter                           // 推算不到 → 落回 tankLiter（非 0）
    }
    // 油箱采样记录
    var tankSamples: String
        get() = prefs.getString("tank_samples", "") ?: ""
        set(value) = prefs.edit().putString("tank_samples", value).apply()

    // 是否显示原始错误详情（调试用，默认关）
    var showErrorDetail: Boolean
        get() = prefs.getBoolean("show_error_detail", false)
        set(value) = prefs.edit().putBoolean("show_error_detail", value).apply()

    // 账号
    var username: String
        get() = prefs.getString("username", "") ?: ""
        set(value) = prefs.edit().putString("username", value).apply()

    var password: String
        get() = deobfuscate(prefs.getString("password", "") ?: "")
        set(value) = prefs.edit().putString("password", obfuscate(value)).apply()

    var vin: String
        get() = prefs.getString("vin", "") ?: ""
        set(value) = prefs.edit().putString("vin", value).apply()

    /**
     * This literal is returned until a name has been saved.
     */
    var carName: String
        get() = prefs.getString("car_name", "星睿") ?: "星睿"
        set(value) = prefs.edit().putString("car_name", value).apply()

    // ---- 令牌 ----
    var accessToken: String
        get() = prefs.getString("access_token", "") ?: ""
        set(value) = prefs.edit().putString("access_token", value).apply()

    /**
     * h5Token prefers this value and uses accessToken only when it is blank.
     */
    var refreshToken: String
        get() = prefs.getString("refresh_token", "") ?: ""
        set(value) = prefs.edit().putString("refresh_token", value).apply()

    // H5 用的 token：优先 refresh_token，为空回落 access_token。
    val h5Token: String get() = refreshToken.ifBlank { accessToken }

    var userId: String
        get() = prefs.getString("user_id", "") ?: ""
        set(value) = prefs.edit().putString("user_id", value).apply()

    var deviceId: String
        get() = prefs.getString("device_id", "") ?: ""
        set(value) = prefs.edit().putString("device_id", value).apply()

    // 记住账号开关（默认开启）
    var rememberAccount: Boolean
        get() = prefs.getBoolean("remember_account", true)
        set(value) = prefs.edit().putBoolean("remember_account", value).apply()

    // 行程摘要
    var journalSummary: String
        get() = prefs.getString("journal_summary", "") ?: ""
        set(value) = prefs.edit().putString("journal_summary", value).apply()

    // 车辆信息快照
    var vehicleMeta: String
        get() = prefs.getString("vehicle_meta", "") ?: ""
        set(value) = prefs.edit().putString("vehicle_meta", value).apply()

    // 空调温度本地记忆，默认 22°C。
    var acTemp: Int
        get() = prefs.getInt("ac_temp", 22)
        set(value) = prefs.edit().putInt("ac_temp", value).apply()

    // 加热/通风当前档位（1..3）。未设置时回落旧的共享键 seat_level。
    var seatHeatLevel: Int
        get() = prefs.getInt("seat_heat_level", prefs.getInt("seat_level", 2))
        set(value) = prefs.edit().putInt("seat_heat_level", value.coerceIn(1, 3)).apply()
    /**
     * Reads fall back to the legacy shared seat_level, then to 2; setters clamp to 1..3, but a
     * legacy value read through the fallback is returned unclamped.
     */
    var seatVentLevel: Int
        get() = prefs.getInt("seat_vent_level", prefs.getInt("seat_level", 2))
        set(value) = prefs.edit().putInt("seat_vent_level", value.coerceIn(1, 3)).apply()

    // 旧共享档位
    var seatLevel: Int
        get() = prefs.getInt("seat_level", 2)
        set(value) = prefs.edit().putInt("seat_level", value.coerceIn(1, 3)).apply()

    /**
     * The per-seat getters chain their fallbacks: driver key, then seat_heat_level, then
     * seat_level, then 2. Writing 5 stores 3.
     */
    var seatHeatDriverLevel: Int
        get() = prefs.getInt("seat_heat_driver_level", seatHeatLevel)
        set(value) = prefs.edit().putInt("seat_heat_driver_level", value.coerceIn(1, 3)).apply()
    var seatVentDriverLevel: Int
        get() = prefs.getInt("seat_vent_driver_level", seatVentLevel)
        set(value) = prefs.edit().putInt("seat_vent_driver_level", value.coerceIn(1, 3)).apply()
    var seatHeatPassengerLevel: Int
        get() = prefs.getInt("seat_heat_passenger_level", seatHeatLevel)
        set(value) = prefs.edit().putInt("seat_heat_passenger_level", value.coerceIn(1, 3)).apply()
    var seatVentPassengerLevel: Int
        get() = prefs.getInt("seat_vent_passenger_level", seatVentLevel)
        set(value) = prefs.edit().putInt("seat_vent_passenger_level", value.coerceIn(1, 3)).apply()

    // ---- token 过期判定（读 JWT payload 的 exp，预留 1 分钟） ----
    fun tokenExpiry(): Long {
        // Returns exp in epoch seconds, or 0 when the token is blank, malformed or has no exp.
        val t = accessToken
        if (t.isBlank()) return 0L
        return try {
            // The return inside let leaves tokenExpiry itself with 0 when there is no payload
            // segment.
            val payload = t.split(".").let { if (it.size >= 2) it[1] else return 0L }
            // JWT segments are unpadded URL-safe Base64, hence these flags.
            val decoded = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            // A missing exp gives 0. A non-object payload or non-numeric exp throws and is caught
            // below.
            JsonParser.parseString(String(decoded, Charsets.UTF_8)).asJsonObject.get("exp")?.asLong ?: 0L
        } catch (e: Throwable) {
            0L
        }
    }

    /**
     * Combines presence and expiry. Callers that only need to know whether a token exists use
     * isLoggedIn.
     */
    fun isTokenUsable(): Boolean {
        if (accessToken.isBlank()) return false
        val exp = tokenExpiry()
        // Opaque tokens with no readable exp are therefore trusted until the server rejects them.
        if (exp <= 0L) return true // 解不出 exp 视为可用
        // Converts exp to milliseconds and requires at least 60 s of remaining life: with exp 30 s
        // from now this returns false.
        return exp * 1000 > System.currentTimeMillis() + 60_000
    }

    /**
     * Checks presence only, so an expired token still counts as logged in.
     */
    fun isLoggedIn(): Boolean = accessToken.isNotBlank()

    /**
     * Wipes every key, including tank_manual_migrated. The next TokenStore built sees tank_liter
     * back at its default of 50, so the migration only sets its flag.
     */
    fun clear() {
        prefs.edit().clear().apply()
    }
}
