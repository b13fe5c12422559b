/*
 * Shows a rotatable CSS 3D car in a WebView and pushes the paint colour and plate text into it as
 * JavaScript. Each recomposition builds one script string. update stores that string in the view
 * tag and runs it, and onPageFinished runs the tag again, so values sent before the page loaded
 * still apply. The revision numbers only appear inside a trailing JS comment, so a changed
 * revision changes the script text even when paint and plate stay the same.
 */
package com.garvibex.app.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** 未设置车漆时 runtime 返回的值，此时用车模原装色。 */
private const val PAINT_UNSET = Int.MIN_VALUE

/** 车模页面：车身用 CSS 3D 叠出，左右拖动旋转；setPaint / setPlate 由外层按版本号调用。 */
private const val CAR_PAGE = """<html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;height:100%;background:transparent;overflow:hidden}
#s{height:100%;perspective:700px;display:flex;align-items:center;justify-content:center}
#c{position:relative;width:220px;height:70px;transform-style:preserve-3d;transform:rotateX(-12deg) rotateY(-25deg)}
.f{position:absolute;background:var(--p,#8a8f98);border:1px solid rgba(0,0,0,.25);box-sizing:border-box}
#cab{background:#2b3036}.pl{position:absolute;bottom:8px;left:50%;width:64px;margin-left:-32px;font:bold 11px sans-serif;
text-align:center;background:#1d4fd8;color:#fff;border-radius:2px}</style></head><body><div id="s"><div id="c">
<div class="f" style="width:220px;height:40px;top:30px;transform:translateZ(45px)"></div>
<div class="f" style="width:220px;height:40px;top:30px;transform:rotateY(180deg) translateZ(45px)"></div>
<div class="f" style="width:90px;height:40px;top:30px;left:65px;transform:rotateY(90deg) translateZ(110px)"><div class="pl"></div></div>
<div class="f" style="width:90px;height:40px;top:30px;left:65px;transform:rotateY(-90deg) translateZ(110px)"><div class="pl"></div></div>
<div class="f" style="width:220px;height:90px;top:-15px;transform:rotateX(90deg) translateZ(15px)"></div>
<div class="f" id="cab" style="width:110px;height:30px;top:0;left:50px;transform:translateZ(38px)"></div>
</div></div><script>
var c=document.getElementById('c'),a=-25,x=null;
document.body.ontouchstart=function(e){x=e.touches[0].clientX};
document.body.ontouchmove=function(e){var n=e.touches[0].clientX;a+=(n-x)/2;x=n;c.style.transform='rotateX(-12deg) rotateY('+a+'deg)'};
function setPaint(p){c.style.setProperty('--p',p)}
function setPlate(t,on){document.querySelectorAll('.pl').forEach(function(e){e.textContent=t;e.style.background=on?'#1d4fd8':'#f2c200';e.style.color=on?'#fff':'#111'})}
</script></body></html>"""

/** 首页 / 车模外观页的 3D 车模：车漆色与车牌号随各自的版本号变化重新下发到页面。 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun Car3DWebView(
    modifier: Modifier,
    enabled: Boolean,
    paintHex: Int,
    paintRev: Int,
    plateNumber: String,
    plateRev: Int,
    plateEnabled: Boolean,
) {
    // 车漆未设置时不覆盖原装色；关闭自定义车牌时显示空白黄牌。
    val paint = if (paintHex == PAINT_UNSET) "" else "#%06X".format(paintHex and 0xFFFFFF)
    // Single quotes are removed because the plate goes inside a single-quoted JS string literal; a
    // disabled plate sends empty text.
    val plate = if (plateEnabled) plateNumber.replace("'", "") else ""
    // For example, paint 0xFF3366CC is masked to 0x3366CC and sends setPaint('#3366CC'). An unset
    // paint sends an empty value, and setProperty with an empty value removes --p, so the page
    // falls back to the default colour written in var(--p, …).
    val script = "setPaint('$paint');setPlate('$plate',$plateEnabled);/*$paintRev,$plateRev*/"
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                // The transparent background lets whatever is behind the composable show through
                // the page's transparent body.
                setBackgroundColor(Color.TRANSPARENT)
                settings.javaScriptEnabled = true
                // 页面加载完之前的调用无效，加载完再下发一次当前的车漆和车牌。
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        (view.tag as? String)?.let { view.evaluateJavascript(it, null) }
                    }
                }
                // The page loads only once, in factory; later updates only evaluate scripts and
                // never reload it.
                loadDataWithBaseURL(null, CAR_PAGE, "text/html", "utf-8", null)
            }
        },
        update = { web ->
            web.isEnabled = enabled
            web.tag = script
            web.evaluateJavascript(script, null)
        },
    )
}
