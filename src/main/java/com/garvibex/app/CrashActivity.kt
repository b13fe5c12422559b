/*
 * Shows a crash report screen built in code. It has a title, a button that copies the trace to the
 * clipboard, and a scrollable, selectable text view holding the full trace. The trace comes from
 * the intent extra that CrashGuard sets, or from the crash.txt file it writes to internal storage.
 */
package com.garvibex.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/** 崩溃页：显示完整堆栈 + 复制按钮。 */
class CrashActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The fallback order is the intent extra, then internal crash.txt, then a fixed message. A
    // failed file read becomes null through runCatching, so the screen always has text.
    val trace = intent.getStringExtra(CrashGuard.EXTRA_TRACE)
      ?: runCatching { java.io.File(filesDir, "crash.txt").readText() }.getOrNull()
      ?: "没有捕获到堆栈信息"
    val density = resources.displayMetrics.density
    // This converts 16 dp to pixels: at density 2.0 it gives 32 px. The top padding is three times
    // that.
    val pad = (16 * density).toInt()

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(pad, pad * 3, pad, pad)
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    }
    root.addView(TextView(this).apply {
      text = "应用崩溃了"
      textSize = 20f
      gravity = Gravity.CENTER_HORIZONTAL
    })
    root.addView(Button(this).apply {
      text = "复制堆栈"
      setOnClickListener {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Copies the same trace string that is displayed, not the on-screen selection.
        cm.setPrimaryClip(ClipData.newPlainText("crash", trace))
        Toast.makeText(this@CrashActivity, "已复制", Toast.LENGTH_SHORT).show()
      }
    })
    root.addView(ScrollView(this).apply {
      // A height of 0 with weight 1 makes the scroll view take all the vertical space left below
      // the title and button.
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
      )
      addView(TextView(this@CrashActivity).apply {
        text = trace
        textSize = 10f
        setTextIsSelectable(true)
        setPadding(0, pad, 0, pad)
      })
    })
    setContentView(root)
  }
}
