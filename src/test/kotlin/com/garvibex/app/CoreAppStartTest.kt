/*
 * Checks that starting from the manifest sets up app-wide state, and that a launcher icon style
 * saved in SessionStore takes effect when onCreate runs again.
 */
package com.garvibex.app

import com.garvibex.app.geely.DeviceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** 应用从清单启动：onCreate 装好崩溃卫士、运行时持有者、设备 id，并按存档应用图标款式。 */
@RunWith(RobolectricTestRunner::class)
class CoreAppStartTest {
    @Test
    fun applicationStartsFromManifest() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is LeapApplication)
        assertSame(app, AppRuntimeHolder.context)
        assertNotEquals("00000000-0000-4000-8000-000000000000", DeviceId.id())
        // This is a name-prefix check, so a class nested inside CrashGuard also passes.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(CrashGuard::class.java.name))

        // 存档里的图标款式在下次启动时生效
        SessionStore(app).saveLauncherIconStyle(LauncherIcon.STYLE_OFFICIAL)
        // Calling onCreate by hand plays the next start, which is when the saved style is read.
        app.onCreate()
        assertEquals(LauncherIcon.STYLE_OFFICIAL, LauncherIcon.current(app))
    }
}
