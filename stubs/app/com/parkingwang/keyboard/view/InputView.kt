// Stand-in for the plate keyboard library com.parkingwang.keyboard (no registry serves it): the plate input box.
package com.parkingwang.keyboard.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/** 车牌号显示框：点一下弹出车牌键盘。 */
class InputView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    init {
        gravity = Gravity.CENTER
        textSize = 20f
        letterSpacing = 0.2f
    }

    val number: String get() = text.toString()

    fun updateNumber(number: String) {
        text = number
    }
}
