/*
 * Each test saves through a store, then reads back through a new instance, so only persisted data
 * can pass. SessionStore.clear and the location stores' clearing paths are checked too.
 */
package com.garvibex.app

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
        // OldAuth arguments are passed as they stand; only token is read back.
        s.oldAuth = OldAuth("u1", "tok", "ref", "2592000", 1000L)
        s.selectedVin = "VIN1"
        store.save(s)
        store.saveVehicles(listOf(Vehicle("VIN1", "星愿", nickname = "小星")))
        store.saveOpPassword("1234")
        store.saveVehiclePowerType("VIN1", SessionStore.VehiclePowerType.RANGE_EXTENDER)
        store.saveCustomAmapWebKey("mykey")

        val again = SessionStore(app)
        // A Session built from a new store must carry the saved auth, VIN and device id.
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
        // The operation password goes with the session, while the custom key stays.
        assertNull(fresh.loadOpPassword())
        assertEquals("mykey", fresh.loadCustomAmapWebKey())
        // Power type confirmation is cleared on its own, per VIN.
        fresh.clearVehiclePowerType("VIN1")
        assertFalse(SessionStore(app).isVehiclePowerTypeConfirmed("VIN1"))
    }

    @Test
    fun locationStoresKeepWhatIsSaved() {
        val map = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // One map bitmap is saved, so the non-full light map loads while the full one comes back
        // null.
        VehicleLocationStore.save(app, 30.0, 120.0, 1_000L, "杭州市西湖区", map, null, false, 2_000L)
        val place = VehicleLocationStore.load(app)!!
        assertEquals("杭州市西湖区" to 2_000L, place.address to place.seenAt)
        // mapMatches holds for the exact coordinates that were saved.
        assertTrue(VehicleLocationRules.mapMatches(place, 30.0, 120.0))
        assertNotNull(VehicleLocationStore.loadMap(app, full = false, dark = false))
        assertNull(VehicleLocationStore.loadMap(app, full = true, dark = false))
        // 换了地方：地址不再算同一处
        assertFalse(VehicleLocationRules.sameSpot(place, 30.01, 120.0))

        VehicleLocationAnchorStore.save(app, LocationAnchor(30.0, 120.0, 5_000L))
        assertEquals(LocationAnchor(30.0, 120.0, 5_000L), VehicleLocationAnchorStore.load(app))
        LocationCalibrationStore.save(app, "VIN1", LocationCalibration(convert = true, east = 30, north = -20))
        // Negative offsets survive the round trip.
        assertEquals(LocationCalibration(true, 30, -20), LocationCalibrationStore.load(app, "VIN1"))

        VehicleLocationStore.clear(app)
        // Saving a null anchor erases the stored one.
        VehicleLocationAnchorStore.save(app, null)
        assertNull(VehicleLocationStore.load(app))
        assertNull(VehicleLocationAnchorStore.load(app))
    }
}
