package com.garvibex.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.garvibex.app.AmapPoi
import com.garvibex.app.AmapWebApi
import com.garvibex.app.ApiException
import com.garvibex.app.LeapmotorApi
import com.garvibex.app.Session
import com.garvibex.app.SessionStore
import com.garvibex.app.Vehicle
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRuntime(
    private val appContext: Context,
    val sessionStore: SessionStore,
    val session: Session,
    private val namingPrefs: SharedPreferences
) {
    private companion object

    fun hasAmapKey(): Boolean = amapKey().isNotBlank()

    fun baiduAsrKeys(): Pair<String, String> {
        // Blank stored keys fall back to these placeholders, so the pair is never blank.
        val apiKey = sessionStore.loadBaiduAsrApiKey().orEmpty().ifBlank { "YOUR_BAIDU_ASR_API_KEY" }
        val secretKey = sessionStore.loadBaiduAsrSecretKey().orEmpty().ifBlank { "YOUR_BAIDU_ASR_SECRET_KEY" }
        return apiKey to secretKey
    }

    /**
     * Both keys must be set for the custom Baidu ASR configuration to count.
     */
    fun hasCustomBaiduAsr(): Boolean =
        sessionStore.loadBaiduAsrApiKey().orEmpty().isNotBlank() &&
            sessionStore.loadBaiduAsrSecretKey().orEmpty().isNotBlank()

    fun setBaiduAsrKeys(apiKey: String, secretKey: String) {
        sessionStore.saveBaiduAsrKeys(apiKey, secretKey)
    }

    suspend fun searchDestination(keyword: String): List<AmapPoi> = withContext(Dispatchers.IO) {
        val key = amapKey()
        if (key.isBlank() || keyword.isBlank()) return@withContext emptyList()
        // Any search failure gives an empty list, the same as having no results.
        runCatching { AmapWebApi.searchPoi(key, keyword.trim()) }.getOrDefault(emptyList())
    }

    fun controlLayout(): List<String> {
        // The layout is stored per selected VIN as a comma-joined list of ids.
        val saved = namingPrefs.getString("control_layout_${session.selectedVin}", "").orEmpty()
        if (saved.isBlank()) return ControlActions.defaultLayout
        return ControlActions.sanitize(saved.split(",").map { it.trim() }.filter { it.isNotEmpty() })
    }

    fun setControlLayout(ids: List<String>) {
        namingPrefs.edit()
            .putString("control_layout_${session.selectedVin}", ControlActions.sanitize(ids).take(7).joinToString(","))
            .apply()
    }

    fun homeModules(): List<String> {
        val saved = namingPrefs.getString("home_modules_${session.selectedVin}", "").orEmpty()
        if (saved.isBlank()) return HomeModules.DEFAULT_ORDER
        return HomeModules.sanitize(saved.split(",").map { it.trim() }.filter { it.isNotEmpty() })
    }

    fun setHomeModules(ids: List<String>) {
        namingPrefs.edit()
            .putString("home_modules_${session.selectedVin}", HomeModules.sanitize(ids).joinToString(","))
            .apply()
    }

    fun isLoggedIn(): Boolean = session.oldAuth != null

    private val connectivityManager: ConnectivityManager?
        get() = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    fun isNetworkAvailable(): Boolean {
        // With no ConnectivityManager, report online so callers still try the request rather than
        // wait.
        val cm = connectivityManager ?: return true
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // VALIDATED is also required, so a network that is up but has no working internet counts
        // as unavailable.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Returns a function that unregisters the callback; it is a no-op when no ConnectivityManager
     * exists or registration throws.
     */
    fun registerNetworkRestoreListener(): () -> Unit {
        val cm = connectivityManager ?: return {}
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
            }
        }
        return try {
            // The semicolon ends this call so the next lambda is the try's result and not a
            // trailing-lambda argument.
            cm.registerDefaultNetworkCallback(callback);
            { try { cm.unregisterNetworkCallback(callback) } catch (t: Throwable) { } }
        } catch (e: Exception) {
            {}
        }
    }

    /**
     * Walks the whole cause chain, so a socket or DNS error wrapped in another exception still
     * counts as transient.
     */
    private fun isTransientNetworkError(e: Throwable?): Boolean {
        var cur: Throwable? = e
        while (cur != null) {
            when (cur) {
                is UnknownHostException,
                is SocketTimeoutException,
                is ConnectException,
                is SocketException,
                is SSLException -> return true
            }
            // Message matching catches errors that carry these texts without being one of the
            // listed types.
            val msg = cur.message.orEmpty()
            if (msg.contains("Unable to resolve host", ignoreCase = true) ||
                msg.contains("No address associated with hostname", ignoreCase = true) ||
                msg.contains("timeout", ignoreCase = true)
            ) return true
            cur = cur.cause
        }
        return false
    }

    /** Retries transient network/DNS failures and short network flaps. */
    internal fun <T> withNetworkRetry(block: () -> T): T {
        var last: Exception? = null
        // At most three attempts. Attempt 0 always runs the block.
        for (i in 0 until 3) {
            try {
                // A later attempt while offline waits i * 600 ms (600, then 1200) and skips the
                // call.
                if (i > 0 && !isNetworkAvailable()) {
                    Thread.sleep(i * 600L)
                    continue
                }
                return block()
            } catch (e: Exception) {
                last = e
                // Non-transient errors, and any error on the last attempt, are rethrown unchanged.
                if (!isTransientNetworkError(e) || i == 2) throw e
                // Waits 400 ms after the first failure and 900 ms after the second.
                Thread.sleep(if (i == 0) 400L else 900L)
            }
        }
        throw last ?: ApiException("网络请求失败")
    }

    suspend fun sendSms(phone: String) {
        withContext(Dispatchers.IO) {
            LeapmotorApi(session).sendSms(phone.trim())
        }
    }

    suspend fun login(phone: String, smsCode: String): List<Vehicle> = withContext(Dispatchers.IO) {
        val api = LeapmotorApi(session)
        api.loginWithSms(phone.trim(), smsCode.trim())
        val vehicles = api.listVehicles()
        // Throwing here happens before saveVehicles, so an account with no vehicles leaves the
        // stored list unchanged.
        if (vehicles.isEmpty()) throw ApiException("账号下没有找到车辆")
        sessionStore.saveVehicles(vehicles)
        ControlFailure.clearSessionExpired(appContext)
        // Keeps the previously selected VIN if the account still has it, otherwise picks the first
        // vehicle.
        val selected = vehicles.firstOrNull { it.vin == session.selectedVin } ?: vehicles.first()
        selectVehicle(selected)
        vehicles
    }

}
