/*
 * Gets the latest trip's distance and start time through TripClient and caches them in private
 * SharedPreferences. fetch runs on the IO dispatcher, takes vehicle metadata from the client's
 * cache or the network, queries trips and then calls save; cached and lastFetch read back what
 * save wrote.
 */
package com.garvibex.app.geely

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Пробег последней поездки — берётся через [TripClient] и кэшируется в SharedPreferences.
 */
object TripSummary {

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("trip_summary", Context.MODE_PRIVATE)

    /**
     * Zero until save first runs; this is when the cache was written, not when the trip began.
     */
    fun lastFetch(context: Context): Long = prefs(context).getLong("fetched", 0L)

    fun cached(context: Context): Pair<Double, Long>? {
        val p = prefs(context)
        val ts = p.getLong("ts", 0L)
        // A start time of zero or less means nothing is cached, so fetch never saves such a trip.
        if (ts <= 0L) return null
        return p.getFloat("km", 0f).toDouble() to ts
    }

    fun save(context: Context, km: Double, ts: Long) {
        prefs(context).edit()
            .putFloat("km", km.toFloat())
            .putLong("ts", ts)
            .putLong("fetched", System.currentTimeMillis())
            .apply()
    }

    /** null — нет токена, метаданных или поездок, либо запрос не удался. */
    suspend fun fetch(context: Context, store: TokenStore): Pair<Double, Long>? = withContext(Dispatchers.IO) {
        runCatching {
            val access = store.accessToken
            if (access.isBlank()) return@runCatching null

            val client = GeelyControlClient(store)
            val meta = client.cachedMeta()
                ?: (client.fetchVehicleMeta(access) as? GeelyControlClient.Result.Success)?.data
                ?: return@runCatching null

            // Поездки за последние 60 дней, первая страница на 10 записей
            val now = System.currentTimeMillis()
            val trips = TripClient(store)
            // The window starts 5,184,000,000 ms (60 days) before now, and the newest trip is
            // picked from this first page of at most 10.
            val page = trips.fetchTrips(access, meta, now - 60L * 86_400_000L, now, 1, 10)
            val last = (page as? TripClient.Result.Success)?.data?.trips?.maxByOrNull { it.startTime }
                ?: return@runCatching null

            if (last.startTime <= 0L) return@runCatching null
            save(context, last.distanceKm, last.startTime)
            last.distanceKm to last.startTime
        }.getOrNull()
    }
}
