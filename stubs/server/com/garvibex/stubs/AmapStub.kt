// Stand-in AMap web API and map tiles (restapi.amap.com, *.is.autonavi.com): POI search, reverse geocode, static map, weather, tiles.
package com.garvibex.stubs

import com.sun.net.httpserver.HttpExchange
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Locale
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every answer is computed from the request: places named after the keyword, an address made from the
 * coordinates, weather for the city code, and PNGs of the asked size. A blank key is refused as AMap does.
 */
object AmapStub {
    private val cities = mapOf("330100" to "杭州市", "330106" to "杭州市", "110000" to "北京市", "310000" to "上海市")

    fun start(): String {
        StubHost.route("/v3/place/text") { ex -> keyed(ex) { q -> places(q) } }
        StubHost.route("/v3/geocode/regeo") { ex -> keyed(ex) { q -> regeo(q) } }
        StubHost.route("/v3/weather/weatherInfo") { ex -> keyed(ex) { q -> weather(q) } }
        StubHost.route("/v3/staticmap") { ex ->
            val q = StubHost.query(ex)
            if (q["key"].isNullOrBlank()) return@route StubHost.reply(ex, 200, refused().toString())
            val (w, h) = (q["size"] ?: "200*200").split('*').map { it.toInt() * (q["scale"]?.toInt() ?: 1) }
            png(ex, w, h, 0x9FD3C7)
        }
        StubHost.route("/appmaptile") { ex ->
            val q = StubHost.query(ex)
            png(ex, 256, 256, 0xE0E0E0 + ((q["x"]!!.toInt() + q["y"]!!.toInt()) % 16))
        }
        return StubHost.use()
    }

    private fun keyed(ex: HttpExchange, answer: (Map<String, String>) -> JSONObject) {
        val q = StubHost.query(ex)
        StubHost.reply(ex, 200, (if (q["key"].isNullOrBlank()) refused() else answer(q)).toString())
    }

    private fun refused() = JSONObject().put("status", "0").put("info", "INVALID_USER_KEY").put("infocode", "10001")

    private fun ok() = JSONObject().put("status", "1").put("info", "OK").put("infocode", "10000")

    /** Three places whose names hold the keyword, spread east of the city centre. */
    private fun places(q: Map<String, String>): JSONObject {
        val keyword = q["keywords"].orEmpty()
        val pois = JSONArray()
        listOf("店", "(东门)", "停车场").forEachIndexed { i, suffix ->
            pois.put(JSONObject().put("id", "B0${keyword.hashCode().toUInt()}$i").put("name", keyword + suffix)
                .put("cityname", "杭州市").put("adname", "西湖区").put("address", "文三路${100 + i * 10}号")
                .put("location", String.format(Locale.US, "%.6f,%.6f", 120.15 + i * 0.01, 30.27 + i * 0.005)))
        }
        return ok().put("count", pois.length().toString()).put("pois", pois)
    }

    /** An address spelled from the coordinates it was asked about. */
    private fun regeo(q: Map<String, String>): JSONObject {
        val (lng, lat) = q["location"]!!.split(',').map { it.toDouble() }
        val address = String.format(Locale.US, "浙江省杭州市西湖区经%.4f纬%.4f号", lng, lat)
        return ok().put("regeocode", JSONObject().put("formatted_address", address)
            .put("addressComponent", JSONObject().put("province", "浙江省").put("city", "杭州市").put("adcode", "330106")))
    }

    private fun weather(q: Map<String, String>): JSONObject {
        val code = q["city"].orEmpty()
        val city = cities[code] ?: return ok().put("count", "0").put("lives", JSONArray())
        val live = JSONObject().put("adcode", code).put("city", city).put("weather", "晴")
            .put("temperature", (code.sum() % 30).toString())
        return ok().put("count", "1").put("lives", JSONArray().put(live))
    }

    private fun String.sum() = sumOf { it.digitToIntOrNull() ?: 0 }

    private fun png(ex: HttpExchange, w: Int, h: Int, rgb: Int) {
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(rgb); fillRect(0, 0, w, h); dispose() }
        val out = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }
        StubHost.reply(ex, 200, out.toByteArray(), "image/png")
    }
}
