/*
 * Fetches one page of trips for a vehicle and time window with a blocking GET on the IO
 * dispatcher, mapping each list entry to a Trip.
 */
package com.garvibex.app.geely

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 行程记录：按时间段分页拉取。 */
class TripClient(store: TokenStore) {

    data class Page(val trips: List<Trip>)

    sealed class Result {
        data class Success(val data: Page) : Result()
        data class Failure(val message: String) : Result()
    }

    suspend fun fetchTrips(
        token: String, meta: VehicleMeta, fromMs: Long, toMs: Long, pageIndex: Int, pageSize: Int,
    ): Result = withContext(Dispatchers.IO) {
        runCatching {
            // VIN, times and paging values are appended to the query string as plain text.
            val r = GeelyHttp.call(
                ApiConfig.HOST + PATH_TRIPS + "?vin=${meta.vin}&startTime=$fromMs&endTime=$toMs" +
                    "&pageIndex=$pageIndex&pageSize=$pageSize", token
            )
            if (!GeelyHttp.ok(r)) return@runCatching Result.Failure(GeelyHttp.msg(r, "行程获取失败"))
            val list = r.optJSONObject("data")?.optJSONArray("list")
            // A missing list gives an empty successful page, not a failure. Entries that are not
            // objects are skipped.
            val trips = (0 until (list?.length() ?: 0)).mapNotNull { i ->
                val o = list?.optJSONObject(i) ?: return@mapNotNull null
                // Absent or JSON-null fields become null, so a missing fuel value or coordinate
                // stays distinct from 0.
                fun opt(k: String) = if (o.has(k) && !o.isNull(k)) o.optDouble(k) else null
                // mileage and avgSpeed default to 0.0. A missing tripId becomes an empty string
                // and missing times become 0.
                Trip(
                    tripId = o.optString("tripId"),
                    startTime = o.optLong("startTime"),
                    endTime = o.optLong("endTime"),
                    distanceKm = o.optDouble("mileage", 0.0),
                    avgSpeedKmh = o.optDouble("avgSpeed", 0.0),
                    fuelPer100 = opt("avgFuel"),
                    startLat = opt("startLat"), startLon = opt("startLon"),
                    endLat = opt("endLat"), endLon = opt("endLon"),
                )
            }
            Result.Success(Page(trips))
        }.getOrElse { Result.Failure("网络异常：${it.message}") }
    }

    private companion object {
        const val PATH_TRIPS = "/ms-trip/api/v1.0/vehicle/trips"
    }
}
