/*
 * Supplies car pictures in two ways. The first is a fixed list of named PNG links, which can be
 * fetched as small thumbnails or applied as the single shared car image through CarImageStore. The
 * second is per-VIN custom models imported from a content Uri. Import decodes the picture, strips
 * a solid background when all four corners match, optionally fits the car's opaque bounding box
 * into a template's box, then writes the finished PNG and the unaligned one under
 * filesDir/car_model_custom. Network calls block the caller, while import moves itself onto the IO
 * dispatcher.
 */
package com.garvibex.app.geely

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import com.garvibex.app.viaHost
import java.io.File
import java.util.Collections
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 云车模一键下载。
 *
 * 把常用车型的无背景 PNG 直链收成列表，一键下载并替换车图，直接 HTTPS GET。
 */
object CarModelStore {

    data class Model(val name: String, val url: String)

    /**
     * Each url is both the download address for apply and the key for the thumbnail cache.
     */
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

    /**
     * One shared client serves every download, allowing 12s to connect and 25s between reads.
     */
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
        // A cache hit returns without touching the network; a failed download or decode stores
        // nothing, so the next call tries again.
        thumbCache[url]?.let { return it }
        val bytes = download(url) ?: return null
        val bmp = runCatching {
            var src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching null
            val max = maxOf(src.width, src.height)
            // Example: a 1080x720 image has max 1080, scale 0.333 and becomes 360x240;
            // coerceAtLeast(1) stops a very thin image from getting a zero dimension.
            if (max > 360) {
                val scale = 360f / max
                val scaled = Bitmap.createScaledBitmap(
                    src,
                    (src.width * scale).toInt().coerceAtLeast(1),
                    (src.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
                // The full-size decode is released because only the scaled copy is kept in the
                // cache.
                src.recycle()
                src = scaled
            }
            src
        }.getOrNull() ?: return null
        thumbCache[url] = bmp
        return bmp
    }

    /**
     * 下载并就地替换车图，失败最多重试 2 次（间隔 600ms）。成功返回 true。
     */
    fun apply(context: Context, model: Model): Boolean {
        lastError = null
        // Three attempts in total, with the 600ms sleep only between them, so the calling thread
        // can wait 1.2s plus the network timeouts.
        repeat(3) { attempt ->
            val bytes = download(model.url)
            if (bytes != null) {
                // Once bytes arrive the result of saving is returned at once; a save failure is
                // not retried.
                val ok = CarImageStore.save(context, bytes)
                if (!ok) lastError = "图片保存失败（可能存储空间不足）"
                return ok
            }
            if (attempt < 2) Thread.sleep(600)
        }
        // Reached only when no attempt produced any bytes.
        if (lastError == null) lastError = "下载失败，检查网络后重试"
        EventLog.append(context, "车模下载失败：${model.name} · $lastError")
        return false
    }

    /**
     * Yields null for a non-2xx response, a missing body or any thrown exception.
     */
    fun download(url: String): ByteArray? = runCatching {
        val req = Request.Builder()
            .url(viaHost(url))
            .header("User-Agent", "okhttp/4.9.3")
            .build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) null else resp.body?.bytes()
        }
    }.getOrNull()

    // ---- 每辆车（按 VIN）的自定义车模：处理后的透明底 PNG 与导入时的原图各存一份。----
    // 对齐 = 把车身的不透明外框缩放、摆到模板（官方车图）车身外框的位置，画布与模板同尺寸。

    /** 导入结果：[backgroundRemoved] 抠掉了纯色背景，[aligned] 按官方图比例对齐了。 */
    data class Imported(val bitmap: Bitmap, val backgroundRemoved: Boolean, val aligned: Boolean)

    /**
     * The finished image is "<vin>.png" and the unaligned one is "<vin>_raw.png", both inside the
     * car_model_custom subfolder.
     */
    private fun file(context: Context, vin: String, raw: Boolean) =
        File(File(context.filesDir, "car_model_custom"), if (raw) "${vin}_raw.png" else "$vin.png")

    /**
     * A blank VIN always counts as absent.
     */
    fun exists(context: Context, vin: String): Boolean = vin.isNotBlank() && file(context, vin, false).isFile

    fun load(context: Context, vin: String): Bitmap? = decode(file(context, vin, false))

    fun loadRaw(context: Context, vin: String): Bitmap? = decode(file(context, vin, true))

    fun save(context: Context, vin: String, bitmap: Bitmap): Boolean = write(file(context, vin, false), bitmap)

    fun saveRaw(context: Context, vin: String, bitmap: Bitmap): Boolean = write(file(context, vin, true), bitmap)

    fun clear(context: Context, vin: String) {
        runCatching { file(context, vin, false).delete(); file(context, vin, true).delete() }
    }

    private fun decode(f: File): Bitmap? =
        runCatching { if (f.isFile) BitmapFactory.decodeFile(f.absolutePath) else null }.getOrNull()

    private fun write(f: File, bitmap: Bitmap): Boolean = runCatching {
        // Creates the car_model_custom folder on first write; the result is whatever compress
        // reports.
        f.parentFile?.mkdirs()
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.getOrDefault(false)

    /** 不透明像素的外框；全透明为 null。 */
    private fun opaqueBounds(bmp: Bitmap): Rect? {
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        var l = w; var t = h; var r = -1; var b = -1
        // Every pixel is scanned, and alpha above 16 counts as solid so faint edge pixels do not
        // widen the box.
        for (y in 0 until h) for (x in 0 until w) {
            if (Color.alpha(px[y * w + x]) > 16) {
                if (x < l) l = x; if (x > r) r = x; if (y < t) t = y; if (y > b) b = y
            }
        }
        // Right and bottom are exclusive, hence the +1: a lone opaque pixel at (5,3) gives
        // Rect(5,3,6,4).
        return if (r < 0) null else Rect(l, t, r + 1, b + 1)
    }

    /** 车身碰到了画布边缘，说明被裁切过。 */
    fun isClipped(bmp: Bitmap): Boolean {
        val r = opaqueBounds(bmp) ?: return false
        // Because right and bottom are exclusive, right == width means the last column holds an
        // opaque pixel.
        return r.left == 0 || r.top == 0 || r.right == bmp.width || r.bottom == bmp.height
    }

    /** 把 [raw] 的车身按宽度缩放，底边对齐摆进模板车身外框；画布与模板同尺寸。 */
    fun alignToTemplate(raw: Bitmap, template: Bitmap): Bitmap? {
        val src = opaqueBounds(raw) ?: return null
        val dst = opaqueBounds(template) ?: return null
        // Only width drives the scale, and height keeps the raw aspect ratio. Example: raw bounds
        // 400x200 into a template box 800 wide give scale 2 and h 400. The car then sits with its
        // bottom on the template box's bottom, so its top can differ from the template's.
        val scale = dst.width().toFloat() / src.width()
        val h = (src.height() * scale).toInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(template.width, template.height, Bitmap.Config.ARGB_8888)
        val to = Rect(dst.left, dst.bottom - h, dst.right, dst.bottom)
        // Using the src rect crops the raw image's transparent margin, and the filter flag smooths
        // the scaling.
        Canvas(out).drawBitmap(raw, src, to, Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    /** 已与模板对齐（同尺寸、车身外框相差不到 2px）时原样返回 [base]，否则重新对齐。 */
    fun normalizeToTemplate(base: Bitmap, template: Bitmap): Bitmap? {
        val a = opaqueBounds(base) ?: return null
        val t = opaqueBounds(template) ?: return null
        // The top edge is not compared because alignToTemplate only matches width and bottom, so a
        // re-aligned image passes this check.
        val same = base.width == template.width && base.height == template.height &&
            abs(a.left - t.left) <= 2 && abs(a.right - t.right) <= 2 && abs(a.bottom - t.bottom) <= 2
        return if (same) base else alignToTemplate(base, template)
    }

    /** 车身着色：保留明暗，把色相/饱和度按 [strength]（0..1）推向 [targetArgb]。 */
    fun tint(source: Bitmap, targetArgb: Int, strength: Float): Bitmap {
        val w = source.width; val h = source.height
        val px = IntArray(w * h).also { source.getPixels(it, 0, w, 0, 0, w, h) }
        val target = FloatArray(3).also { Color.colorToHSV(targetArgb, it) }
        val hsv = FloatArray(3)
        val s = strength.coerceIn(0f, 1f)
        for (i in px.indices) {
            val a = Color.alpha(px[i])
            // Fully transparent pixels are left alone, and value (V) is never changed, which keeps
            // shading and highlights.
            if (a == 0) continue
            Color.colorToHSV(px[i], hsv)
            // dh is the shortest signed hue step, from -180 up to below 180. Example: hue 350
            // toward target 10 gives (10-350+540)%360-180 = 20. At strength 0.5 the new hue is
            // (350+10+360)%360 = 0, crossing zero rather than going the long way round.
            val dh = ((target[0] - hsv[0] + 540f) % 360f) - 180f
            hsv[0] = (hsv[0] + dh * s + 360f) % 360f
            hsv[1] = hsv[1] + (target[1] - hsv[1]) * s
            px[i] = Color.HSVToColor(a, hsv)
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /** 四角同色时当作纯色背景，把与之相近的像素抠成透明；不是纯色背景返回 null。 */
    private fun removeBackground(bmp: Bitmap): Bitmap? {
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        // The top-left corner sets the background colour. A pixel is near it when the summed RGB
        // differences are under 48: white against (240,240,240) sums to 45 and is cleared.
        val corners = listOf(px[0], px[w - 1], px[(h - 1) * w], px[h * w - 1])
        val bg = corners[0]
        fun near(c: Int) = abs(Color.red(c) - Color.red(bg)) + abs(Color.green(c) - Color.green(bg)) +
            abs(Color.blue(c) - Color.blue(bg)) < 48
        // A corner that is not fully opaque, or any corner far from the top-left one, means there
        // is no solid background to remove.
        if (Color.alpha(bg) < 255 || !corners.all(::near)) return null
        for (i in px.indices) if (near(px[i])) px[i] = Color.TRANSPARENT
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    /** 从相册导入：抠纯色背景、有官方图就按其比例对齐，原图与成品都存下；读不出来返回 null。 */
    suspend fun import(context: Context, vin: String, uri: Uri, reference: Bitmap?): Imported? =
        withContext(Dispatchers.IO) {
            val src = runCatching {
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()?.copy(Bitmap.Config.ARGB_8888, false) ?: return@withContext null
            val cut = removeBackground(src)
            val raw = cut ?: src
            // No reference, or no opaque pixels in either bitmap, leaves the unaligned image as
            // the result.
            val aligned = reference?.let { alignToTemplate(raw, it) }
            val result = aligned ?: raw
            // Only a failure to write the finished image aborts the import; the result of the raw
            // write is ignored.
            if (!save(context, vin, result)) return@withContext null
            saveRaw(context, vin, raw)
            Imported(result, backgroundRemoved = cut != null, aligned = aligned != null)
        }
}
