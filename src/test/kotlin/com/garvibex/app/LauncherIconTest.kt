/*
 * Checks that LauncherIcon moves the launcher entry between its two activity aliases and back.
 * Before any apply, current() reports STYLE_STEERING. Applying STYLE_OFFICIAL disables the
 * steering alias, and applying STYLE_STEERING enables it again, with current() following each
 * switch.
 */
package com.garvibex.app

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LauncherIconTest {
    @Test
    fun switchEnablesTheOtherAliasAndBack() {
        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        // Reads the package manager's enabled state for the alias whose class name is the package
        // name with the alias suffix appended.
        fun state(alias: String) = pm.getComponentEnabledSetting(ComponentName(app.packageName, app.packageName + alias))
        assertEquals(LauncherIcon.STYLE_STEERING, LauncherIcon.current(app))

        assertTrue(LauncherIcon.apply(app, LauncherIcon.STYLE_OFFICIAL))
        assertEquals(LauncherIcon.STYLE_OFFICIAL, LauncherIcon.current(app))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(LauncherIcon.ALIAS_STEERING))

        assertTrue(LauncherIcon.apply(app, LauncherIcon.STYLE_STEERING))
        assertEquals(LauncherIcon.STYLE_STEERING, LauncherIcon.current(app))
        // ENABLED here is an explicit state, distinct from COMPONENT_ENABLED_STATE_DEFAULT, so
        // switching back must write the setting rather than leave the manifest default.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(LauncherIcon.ALIAS_STEERING))
    }
}
