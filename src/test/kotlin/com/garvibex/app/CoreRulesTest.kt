/*
 * Pure rule checks. Each calls a rules object with hand-built JSON, numbers or timestamps and
 * compares the returned label, flag, string or anchor.
 */
package com.garvibex.app

import com.garvibex.app.geely.FuelCycle
import com.garvibex.app.geely.FuelLogStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 核心规则：充电状态文案、能源形态判定、位置锚点与距离、预约星期开关串、加油点、周能耗排名。 */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    @Test
    fun chargeStateLabelsInDrivingBadge() {
        assertEquals("充电中", DrivingStateRules.badge("P", 0.0, chargeState = 1)!!.label)
        assertEquals("充电完成", DrivingStateRules.badge("P", 0.0, chargeState = 2)!!.label)
        val fault = DrivingStateRules.badge("P", 0.0, chargeState = 3)!!
        assertEquals("充电故障" to DrivingTone.WARNING, fault.label to fault.tone)
        // 行驶中优先于充电
        assertEquals("行驶中", DrivingStateRules.badge("D", 30.0, chargeState = 1)!!.label)
        // A completed charge at 100 counts as full; at 96 it does not.
        assertTrue(ChargeStatus.fullConfirmed(2, 100))
        assertFalse(ChargeStatus.fullConfirmed(2, 96))
    }

    @Test
    fun powerTypeResolution() {
        // The fuel car has fuelSoc and range but no soc; the range-extender car has both soc and
        // fuelSoc.
        val fuelCar = JSONObject().put("fuelSoc", 60).put("liveRemainingRange", 420).put("fuelRangeStandard", 420)
        assertTrue(VehiclePowerTypeResolver.isFuelOnly(fuelCar, null, "星越L"))
        assertFalse(VehiclePowerTypeResolver.isRangeExtender(fuelCar, null, "星越L"))
        val erev = JSONObject().put("soc", 80).put("fuelSoc", 60)
        assertTrue(VehiclePowerTypeResolver.isRangeExtender(erev, null, ""))
        // 用户手动指定的优先
        val manual = SessionStore.VehiclePowerType.PURE_ELECTRIC
        assertFalse(VehiclePowerTypeResolver.isFuelOnly(fuelCar, manual, "星越L"))
        val split = JSONObject().put("liveRemainingRange", 120).put("fuelRangeStandard", 500)
        // With FUEL the range comes from fuelRangeStandard (500). With null, passed through
        // toStatusPowerType, it comes from liveRemainingRange (120).
        assertEquals("500", VehicleStatusMapper.remainingRange(split, "", SessionStore.VehiclePowerType.FUEL))
        assertEquals("120", VehicleStatusMapper.remainingRange(split, "", null.toStatusPowerType()))
    }

    @Test
    fun locationAnchorFollowsDistanceAndValidity() {
        val start = LocationAnchorRule.next(null, 30.0, 120.0, 1_000L)!!
        // 无效坐标（含 0,0）保留原锚点
        assertSame(start, LocationAnchorRule.next(start, 0.0, 0.0, 2_000L))
        assertSame(start, LocationAnchorRule.next(start, 91.0, 120.0, 2_000L))
        // 约 30 m 内仍是同一停泊点，起算时间不变
        assertEquals(1_000L, LocationAnchorRule.next(start, 30.0002, 120.0001, 3_000L)!!.since)
        // 约 1 km 外判为开走
        assertEquals(4_000L, LocationAnchorRule.next(start, 30.009, 120.0, 4_000L)!!.since)
        // Beijing to Shanghai, expected to be within 5 km of 1068 km.
        assertEquals(1068.0, VehicleLocationRules.distanceKm(39.9042, 116.4074, 31.2304, 121.4737), 5.0)
        assertEquals("拍摄于 5 分钟前", ParkingPhotoRules.takenAt(true, 1_000L, 1_000L + 5 * 60_000L))
        // A photo time later than now gives null rather than a negative age.
        assertNull(ParkingPhotoRules.takenAt(true, 5_000L, 1_000L))
    }

    @Test
    fun preheatDaysBecomeVehicleMask() {
        fun mask(days: String) = ChargeSchedule.parsePreheatState(
            JSONObject("""{"controls":[{"on":"1","start_time":"07:30:00","days":$days}]}"""),
        )!!.days
        // 车端 0=周日：周日、周一、周五 → 从周日起的 7 位开关
        assertEquals("1,1,0,0,0,1,0", mask("[0,1,5]"))
        // An empty day list means every day is on.
        assertEquals("1,1,1,1,1,1,1", mask("[]"))
        // An empty set gives no mask at all rather than seven zeros.
        assertNull(ChargePlanCyclesHelper.toVehicleMask(emptySet()))
    }

    @Test
    fun fuelPercentAppearingIsNoRefuel() {
        val before = FuelLogStore.Sample(1_000L, 30.0, null, 100.0)
        val after = FuelLogStore.Sample(2_000L, 30.0, 60.0, 110.0)
        // The third value going from null to 60 is not counted as a refuel.
        assertTrue(FuelCycle.refuels(listOf(before, after)).isEmpty())
    }

    @Test
    fun weeklyRankKeepsASentPercentAndRoundsFractions() {
        assertEquals("0.8%", WeeklyEnergyParser.normalizeRank("0.8%"))
        // A value already carrying % is kept as sent. Fractions become whole percents: 0.07 gives
        // 7% and 0.5 gives 50%.
        assertEquals("7%", WeeklyEnergyParser.normalizeRank("0.07"))
        assertEquals("50%", WeeklyEnergyParser.normalizeRank("0.5"))
    }
}
