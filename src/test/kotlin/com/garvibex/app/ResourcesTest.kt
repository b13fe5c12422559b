/*
 * Checks that resources referenced by hand in code resolve and inflate. The package name must
 * match BuildConfig, and sample strings, a string array, a drawable and a mipmap must load. Both
 * widget layouts must inflate with the ids the test names.
 */
package com.garvibex.app

import android.app.Application
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The plain Application replaces the app's own Application class, so only resource lookup is
 * exercised.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun handWrittenIdsResolve() {
        assertEquals(BuildConfig.APPLICATION_ID, app.packageName)
        assertEquals("稍后", app.getString(R.string.relogin_cancel))
        assertEquals("车模原装", app.resources.getStringArray(R.array.car_colors)[0])
        assertNotNull(app.getDrawable(R.drawable.ic_tile_lock))
        assertNotNull(app.getDrawable(R.mipmap.ic_launcher_official))
    }

    @Test
    fun widgetLayoutsInflateWithTheirViews() {
        for (layout in intArrayOf(R.layout.widget_a, R.layout.widget_d)) {
            // With a null parent the layout is inflated without being attached, and its root view
            // itself must carry wg_root.
            val root = LayoutInflater.from(app).inflate(layout, null)
            assertEquals(R.id.wg_root, root.id)
            assertNotNull(root.findViewById<TextView>(R.id.wg_title))
            assertNotNull(root.findViewById<ProgressBar>(R.id.wg_ev_bar))
            assertNotNull(root.findViewById<android.view.View>(R.id.wg_cell_horn))
        }
    }
}
