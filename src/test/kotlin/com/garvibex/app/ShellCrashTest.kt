/*
 * Checks the default uncaught-exception handler in place after MainActivity is set up. The handler
 * must start CrashActivity, whose TextView shows the trace, and the copy button must put that
 * exact text on the clipboard. The screen must also draw more than a blank background. The
 * StopAtKill shadow turns Process.killProcess into a Killed exception so the handler stops there
 * and the JVM lives on. assertThrows on Killed therefore also shows the handler reached the kill.
 */
package com.garvibex.app

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** 崩溃卫士：MainActivity 装好的处理器把未捕获异常交给崩溃页，页上是堆栈，点「复制堆栈」进剪贴板。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShellCrashTest.StopAtKill::class])
class ShellCrashTest {
    /**
     * A distinct type, so assertThrows cannot pass on some other exception the handler might
     * raise.
     */
    class Killed : RuntimeException()

    /** The test JVM must live on: the guard stops where it kills the process, before exitProcess. */
    @Implements(android.os.Process::class)
    class StopAtKill {
        companion object {
            @JvmStatic @Implementation
            fun killProcess(pid: Int): Unit = throw Killed()
        }
    }

    @Test
    fun uncaughtExceptionOpensCrashScreenWithItsTrace() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Must be non-null once MainActivity is set up; the test drives whichever handler is
        // installed at that point.
        val guard = Thread.getDefaultUncaughtExceptionHandler()!!
        assertThrows(Killed::class.java) { guard.uncaughtException(Thread.currentThread(), IllegalStateException("壳层测试崩溃")) }

        // The crash screen's intent is read from the application's shadow, not an activity's.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, intent.component!!.className)
        // The crash screen is built only from that intent, so the trace it shows must travel in
        // the intent.
        val crash = Robolectric.buildActivity(CrashActivity::class.java, intent).setup().get()
        val root = crash.window.decorView
        // Exactly one TextView may contain the exception message; its whole text is the trace
        // compared below.
        val trace = views(root).filterIsInstance<TextView>().map { it.text.toString() }
            .single { "壳层测试崩溃" in it }
        // Both the exception class and this test class's frames must appear, so the text is the
        // full stack, not just the message.
        assertTrue(trace.contains("IllegalStateException") && trace.contains("ShellCrashTest"))

        views(root).filterIsInstance<Button>().single { it.text == "复制堆栈" }.performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(trace, clip.getItemAt(0).text.toString())
        // Sampling every fourth pixel, more than two distinct colours means something beyond the
        // background was drawn.
        assertTrue("crash screen drawn blank", drawnColors(root) > 2)
    }

    /**
     * Flattens the view tree depth-first, parent before children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun drawnColors(root: View): Int {
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        return (0 until bmp.height step 4).flatMap { y -> (0 until bmp.width step 4).map { x -> bmp.getPixel(x, y) } }.toSet().size
    }
}
