// Stand-in for the plate keyboard library com.parkingwang.keyboard (no registry serves it): a key grid popped up at the
// bottom of the activity, only the members the app calls.
package com.parkingwang.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.parkingwang.keyboard.view.InputView

/** 车牌键盘：首位是省份简称，之后是字母和数字；7 位即完整，8 位（新能源）自动完成。 */
class PopupKeyboard(private val context: Context) {
    val controller = Controller()
    private var panel: LinearLayout? = null

    val isShown: Boolean get() = panel?.parent != null

    /** 把键盘挂到输入框上：点输入框弹出。 */
    fun attach(input: InputView, activity: Activity) {
        controller.input = input
        input.setOnClickListener { show(activity) }
    }

    fun show(activity: Activity) {
        if (isShown) return
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val p = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(0xD1, 0xD4, 0xDA))
        }
        panel = p
        fill(p)
        root.addView(p, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun dismiss(activity: Activity) {
        panel?.let { (it.parent as? ViewGroup)?.removeView(it) }
        panel = null
    }

    private fun fill(p: LinearLayout) {
        p.removeAllViews()
        val number = controller.input?.number.orEmpty()
        val keys = (if (number.isEmpty()) PROVINCES else CHARS).map { it.toString() } + listOf(DELETE, DONE)
        keys.chunked(10).forEach { row ->
            val line = LinearLayout(context)
            row.forEach { key ->
                line.addView(Button(context).apply {
                    text = key
                    setOnClickListener { press(key); fill(p) }
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            p.addView(line)
        }
    }

    private fun press(key: String) {
        val input = controller.input ?: return
        val now = input.number
        when (key) {
            DELETE -> if (now.isNotEmpty()) controller.change(now.dropLast(1))
            DONE -> controller.complete(now, false)
            else -> if (now.length < MAX) {
                val next = now + key
                controller.change(next)
                if (next.length == MAX) controller.complete(next, true)
            }
        }
    }

    /** 键盘的输入控制：校验开关与变化回调。 */
    class Controller {
        internal var input: InputView? = null
        private val listeners = mutableListOf<OnInputChangedListener>()

        fun setDebugEnabled(enabled: Boolean): Controller = this

        fun setSwitchVerify(verify: Boolean): Controller = this

        fun addOnInputChangedListener(listener: OnInputChangedListener): Controller = apply { listeners += listener }

        internal fun change(number: String) {
            input?.updateNumber(number)
            listeners.forEach { it.onChanged(number, number.length >= MIN) }
        }

        internal fun complete(number: String, auto: Boolean) = listeners.forEach { it.onCompleted(number, auto) }
    }

    private companion object {
        const val MIN = 7
        const val MAX = 8
        const val DELETE = "删除"
        const val DONE = "完成"
        const val PROVINCES = "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼"
        const val CHARS = "1234567890ABCDEFGHJKLMNPQRSTUVWXYZ"
    }
}
