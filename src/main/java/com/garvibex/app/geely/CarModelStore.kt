package com.garvibex.app.geely

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 云车模一键下载。
 *
 * 把常用车型的无背景 PNG 直链收成列表，一键下载并替换车图，直接 HTTPS GET。
 */
object CarModelStore {

    data class Model(val name: String, val url: String)

    val models = listOf(
        Model("雅迪电动车", "https://s3.bmp.ovh/imgs/2024/12/07/afb51e0f63490f9f.png"),
        Model("斜小米SU7", "https://s3.bmp.ovh/imgs/2024/11/02/6d6b1cebe37dc73e.png"),
        Model("小米SU7", "https://s3.bmp.ovh/imgs/2025/03/20/3b3d04be6e2fc691.png"),
        Model("三轮车", "https://s3.bmp.ovh/imgs/2025/05/14/c63b9f035d686511.png"),
        Model("蓝色星瑞", "https://s3.bmp.ovh/imgs/2025/03/20/c5d3c55313de246d.png"),
        Model("紫色星瑞", "https://s3.bmp.ovh/imgs/2025/03/20/55adeb0e19f697b8.png"),
        Model(
            "新款星瑞",
            "https://geely-app-prod.oss-cn-hangzhou.aliyuncs.com/images/car-animation/FS11-A3/car/manage_car.png",
        ),
        Model("东风-61", "https://s3.bmp.ovh/imgs/2025/09/04/70e5f046f54e519c.png"),
        Model("坦克", "https://s3.bmp.ovh/imgs/2025/09/04/f760b2aa4220c6e9.png"),
    )

    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    // 上一次失败的原因，供界面展示。
    var lastError: String? = null
        private set

    // 车型图片缩略图内存缓存（url -> bitmap），避免重进页面重新下载。
    private val thumbCache = Collections.synchronizedMap(LinkedHashMap<String, Bitmap>(32))

    /** 取车型缩略图（首次下载并缓存），长边超过 360px 时等比缩小。失败返回 null。 */
    fun thumbnail(url: String): Bitmap? {
        thumbCache[url]?.let { return it }
        val bytes = download(url) ?: return null
        val bmp = runCatching {
            var src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching null
            val max = maxOf(src.width, src.height)
            // The long side is capped at 360. Example: 1440x720 gives scale 0.25, so it becomes
            // 360x180.
            if (max > 360) {
                val scale = 360f / max
                // The coerceAtLeast(1) calls keep a very thin image from scaling to a zero-size
                // bitmap.
                val scaled = Bitmap.createScaledBitmap(
                    src,
                    (src.width * scale).toInt().coerceAtLeast(1),
                    (src.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
                src.recycle()
                src = scaled
            }
            src
        }.getOrNull() ?: return null
        // Two callers missing the cache at once may both download. The later put wins.
        thumbCache[url] = bmp
        return bmp
    }

    /**
     * 下载并就地替换车图，失败最多重试 2 次（间隔 600ms）。成功返回 true。
     */
    fun apply(context: Context, model: Model): Boolean {
        lastError = null
        // Three attempts, with a sleep only between them. Both download and sleep block, so call
        // this off the main thread.
        repeat(3) { attempt ->
            val bytes = download(model.url)
            if (bytes != null) {
                val ok = CarImageStore.save(context, bytes)
                if (!ok) lastError = "图片保存失败（可能存储空间不足）"
                // A save failure returns at once without retrying or writing to EventLog.
                return ok
            }
            if (attempt < 2) Thread.sleep(600)
        }
        if (lastError == null) lastError = "下载失败，检查网络后重试"
        EventLog.append(context, "车模下载失败：${model.name} · $lastError")
        return false
    }

    fun download(url: String): ByteArray? = runCatching {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "okhttp/4.9.3")
            .build()
        // A non-2xx status or a thrown exception both yield null. use closes the response.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) null else resp.body?.bytes()
        }
    }.getOrNull()
}
