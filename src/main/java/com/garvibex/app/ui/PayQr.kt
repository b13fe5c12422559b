/*
 * Holds each payment QR code's label, drawable resource and file name used when saving.
 */
package com.garvibex.app.ui

import com.garvibex.app.R

/** 收款码：标签、图片资源与保存时使用的文件名。 */
internal enum class PayQr(val label: String, val resId: Int, val fileName: String) {
    ALIPAY("支付宝", R.drawable.pay_qr_alipay, "示例收款人-支付宝收款码.jpg"),
    WECHAT("微信", R.drawable.pay_qr_wechat, "示例收款人-微信收款码.jpg"),
}
