/*
 * Exercises AppRuntime directly against CloudStub, without UI: login and the car list, a status
 * refresh, a lock command, PIN checks and saved settings. Each test signs in through signIn. It
 * then checks both the runtime it used and a fresh AppRuntime on the same Application, which sees
 * only what the first one persisted. Suspending calls run inside runBlocking.
 */
package com.garvibex.app

import com.garvibex.app.ui.AppRuntime
import com.garvibex.stubs.CloudStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RuntimeTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var runtime: AppRuntime

    @Before
    fun cloud() {
        CloudStub.start()
        // Created after CloudStub starts, one runtime per test.
        runtime = AppRuntime(app)
    }

    @Test
    fun loginReportsLoggedInAndListsTheCar() {
        assertFalse(runtime.isLoggedIn)
        val cars = signIn(runtime)
        assertTrue(runtime.isLoggedIn)
        assertEquals(listOf(CloudStub.VIN), cars.map { it.vin })
        // A second AppRuntime reads the selected VIN and the car list back, so login must have
        // persisted both, not only held them in memory.
        assertEquals(CloudStub.VIN, AppRuntime(app).session.selectedVin)
        assertEquals(listOf(CloudStub.VIN), AppRuntime(app).vehicles().map { it.vin })
    }

    @Test
    fun refreshStatusFillsStatusFromTheCloud() {
        signIn(runtime)
        // The car is changed before the refresh, so trunkOpen true can only come from the fetched
        // status.
        CloudStub.car.trunkOpen = true
        runBlocking { runtime.refreshStatus() }
        val st = runtime.statusFlow.value!!
        assertEquals(false, st.locked)
        assertEquals(true, st.trunkOpen)
        assertEquals(65, st.fuelSoc)
        // Only the digits of the range text are compared, so any unit or label around 427 does not
        // matter.
        assertEquals("427", st.range?.filter { it.isDigit() })
        assertTrue(runtime.lastUpdatedFlow.value > 0)
    }

    @Test
    fun lockCommandLocksTheCarAndReportsIt() {
        signIn(runtime)
        // A verified PIN is saved before the lock command runs.
        runBlocking { runtime.verifyAndSavePin("1234") }
        val msg = runBlocking { runtime.control("lock") }
        assertTrue(CloudStub.car.locked)
        assertEquals("上锁执行成功", msg)
    }

    @Test
    fun operationPinIsVerifiedAndSaved() {
        signIn(runtime)
        // A PIN containing a letter must be refused and must leave the stored password unchanged.
        assertFalse(runBlocking { runtime.verifyAndSavePin("12a4") })
        assertEquals("0000", runtime.sessionStore.loadOpPassword())   // the login's placeholder stays
        assertTrue(runBlocking { runtime.verifyAndSavePin("1234") })
        // hasPin on a fresh runtime shows the PIN was persisted, not just kept in memory.
        assertTrue(AppRuntime(app).hasPin)
        assertEquals("1234", AppRuntime(app).sessionStore.loadOpPassword())
    }

    @Test
    fun settingsSurviveANewRuntime() {
        signIn(runtime)
        runtime.setJournalEnabled(false)
        // A reordered, shortened layout is written, so a fresh runtime returning it shows the
        // write was stored.
        val layout = runtime.controlLayout().reversed().take(7)
        runtime.setControlLayout(layout)
        val next = AppRuntime(app)
        assertFalse(next.journalEnabled.value)
        assertEquals(layout, next.controlLayout())
    }
}
