package com.garvibex.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** 各个存储：保存的内容换一个新实例后仍在。 */
@RunWith(RobolectricTestRunner::class)
class CoreStoresTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun sessionStoreKeepsWhatIsSaved() {
        val store = SessionStore(app)
        val s = store.load()
        s.oldAuth = OldAuth("u1", "tok", "ref", "2592000", 1000L)
        s.selectedVin = "VIN1"
        store.save(s)
        store.saveVehicles(listOf(Vehicle("VIN1", "星愿", nickname = "小星")))
        store.saveOpPassword("1234")
        store.saveVehiclePowerType("VIN1", SessionStore.VehiclePowerType.RANGE_EXTENDER)
        store.saveCustomAmapWebKey("mykey")

        val again = SessionStore(app)
        val loaded = Session(again)
        assertEquals("tok", loaded.oldAuth?.token)
        assertEquals("VIN1", loaded.selectedVin)
        assertEquals(s.deviceId, loaded.deviceId)
        assertEquals("小星", again.loadVehicles().single().nickname)
        assertEquals("1234", again.loadOpPassword())
        assertTrue(again.isVehiclePowerTypeConfirmed("VIN1"))
        assertEquals(SessionStore.VehiclePowerType.RANGE_EXTENDER, again.loadVehicleConfig("VIN1").powerType)
        assertEquals("mykey", again.loadCustomAmapWebKey())

        // 登出清会话与车辆，本机设置保留
        again.clear()
        val fresh = SessionStore(app)
        assertNull(fresh.load().oldAuth)
        assertTrue(fresh.loadVehicles().isEmpty())
        assertNull(fresh.loadOpPassword())
        assertEquals("mykey", fresh.loadCustomAmapWebKey())
        fresh.clearVehiclePowerType("VIN1")
        assertFalse(SessionStore(app).isVehiclePowerTypeConfirmed("VIN1"))
    }
}
