/*
 * Shows a donation page: an intro card, one square QR image per PayQr entry laid out at equal
 * widths, and a row that opens the source code through onReadCode. Tapping a QR image calls
 * saveQr, which decodes the drawable, inserts a JPEG entry into MediaStore under a Pictures
 * subfolder and compresses the bitmap into it. Any null step or thrown exception ends as false,
 * and the click handler turns the result into a toast.
 */
package com.garvibex.app.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvibex.app.R

/**
 * 支持开发者：两张收款码（点一下存到相册），下面一行去看开源协议与源码。
 */
@Composable
fun SupportScreen(onBack: () -> Unit, onReadCode: () -> Unit) {
    val c = LocalAppColors.current
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
    ) {
        Spacer(Modifier.height(12.dp))
        SettingsTopBar("支持开发者", onBack)
        Spacer(Modifier.height(14.dp))

        SettingsCard {
            Text(
                "图个吉利完全免费。如果它帮到了你，可以请作者喝杯咖啡；打赏纯属自愿，不影响任何功能。",
                color = c.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 20.sp,
            )
        }
        Spacer(Modifier.height(12.dp))
        SettingsCard("收款码") {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // weight(1f) splits the row evenly between the entries, and aspectRatio(1f) makes
                // each image as tall as its share is wide.
                PayQr.entries.forEach { qr ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Image(
                            painterResource(qr.resId),
                            contentDescription = "${qr.label}收款码",
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .clickable {
                                    // The save runs synchronously inside the click handler, so
                                    // decoding and writing happen on the main thread before the
                                    // toast shows.
                                    toast(context, if (saveQr(context, qr)) "已保存到相册" else "保存失败")
                                },
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(qr.label, color = c.textPrimary, fontSize = 13.sp)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text("点收款码保存到相册，再用对应 App 扫一扫。", color = c.textSecondary, fontSize = 11.sp)
        }
        Spacer(Modifier.height(12.dp))
        ClickRow(
            title = "开源协议与源码",
            subtitle = "图个吉利源码已在 GitHub 公开，可自由查阅",
            iconRes = R.drawable.ic_github,
            onClick = onReadCode,
        )
        Spacer(Modifier.height(24.dp))
        // The column itself is not padded for the navigation bar. This spacer takes the bar's
        // height, so the last row can scroll clear of it.
        Spacer(Modifier.navigationBarsPadding())
    }
}

/** 把收款码以 [PayQr.fileName] 存进 Pictures/图个吉利；任何失败返回 false。 */
private fun saveQr(context: Context, qr: PayQr): Boolean = runCatching {
    // runCatching is inline, so this return false leaves saveQr directly when the resource cannot
    // be decoded.
    val bitmap = BitmapFactory.decodeResource(context.resources, qr.resId) ?: return false
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, qr.fileName)
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/图个吉利")
    }
    // A null insert means no entry was created, and the function reports failure without writing.
    val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
    // use closes the stream after compressing at quality 95. The result is compress's own Boolean,
    // and a null stream falls through to false.
    context.contentResolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } ?: false
}.getOrDefault(false)
