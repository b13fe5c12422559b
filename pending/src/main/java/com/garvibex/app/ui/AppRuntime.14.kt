package com.garvibex.app.ui

import android.content.Context
import com.garvibex.app.ChargePlanCyclesHelper
import com.garvibex.app.ChargeSchedule
import com.garvibex.app.ChargingControlRules
import com.garvibex.app.Commands
import com.garvibex.app.ControlResultPollingPolicy
import com.garvibex.app.FridgeControlCommand
import com.garvibex.app.LeapmotorApi
import com.garvibex.app.OwnershipStats
import com.garvibex.app.ScheduledPreheatState
import com.garvibex.app.Session
import com.garvibex.app.VehicleChargePlan
import com.garvibex.app.journal.ChargeWatch
import com.garvibex.app.journal.JournalRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class AppRuntime(
    private val appContext: Context,
    val sessionStore: SessionStore,
    val session: Session,
) {
    private val journal = JournalRuntime(appContext)
    private val _status = MutableStateFlow<CarStatus?>(null)
    private val _lastUpdated = MutableStateFlow(0L)

    private companion object

    suspend fun applyChargingSettings(
        healthyCharge: Boolean,
        chargeLimit: Int,
        reserveCharge: Boolean,
        batteryPreheat: Boolean,
        scheduledStart: String,
        scheduledEnd: String,
        continueUntilLimit: Boolean,
        scheduledDays: Set<Int>,
        preheatStart: String,
        preheatDays: Set<Int>,
    ): String = withContext(Dispatchers.IO) {
        val api = LeapmotorApi(session)
        val pin = sessionStore.loadOpPassword()
        // The same sanitized limit is used for both healthy charging and scheduled charging.
        val targetSoc = ChargeSchedule.sanitizeSoc(chargeLimit)
        val messages = mutableListOf<String>()

        // Each setting is sent independently. A failure adds a message but does not stop the later
        // requests.
        runCatching {
            api.setHealthyCharging(healthyCharge, targetSoc)
        }
            .onSuccess { messages.add(successLabel("健康充电", it)) }
            .onFailure { messages.add("健康充电下发失败") }

        runCatching {
            api.setScheduledCharging(
                enabled = reserveCharge,
                startTime = scheduledStart,
                endTime = scheduledEnd,
                targetSoc = targetSoc,
                opPassword = pin ?: "",
                untilComplete = continueUntilLimit,
                repeatMode = 1,
                cycleDays = ChargePlanCyclesHelper.toVehicleMask(scheduledDays),
            )
        }
            .onSuccess { messages.add(successLabel("预约充电", it)) }
            .onFailure { messages.add("预约充电下发失败") }

        Thread.sleep(1500)

        val preheatMask = ChargePlanCyclesHelper.toVehicleMask(preheatDays)
        runCatching {
            api.setScheduledBatteryPreheat(batteryPreheat, preheatStart, pin ?: "", preheatMask)
        }
            .onSuccess { messages.add(successLabel("电池预热", it)) }
            .onFailure { messages.add("电池预热下发失败") }

        messages.joinToString("；")
    }

    private fun successLabel(name: String, resp: JSONObject): String {
        // Falls back from "code" to "result", then to -1 when neither is present. Both 0 and 200
        // count as success.
        val code = resp.optInt("code", resp.optInt("result", -1))
        return if (code == 0 || code == 200) {
            "${name}已更新"
        } else {
            "${name}已提交（结果码 $code）"
        }
    }

    /**
     * Any failure yields null rather than an exception.
     */
    suspend fun loadBatteryPreheatSchedule(): ScheduledPreheatState? = withContext(Dispatchers.IO) {
        runCatching { LeapmotorApi(session).getScheduledBatteryPreheat() }.getOrNull()
    }

    suspend fun controlFridge(command: FridgeControlCommand): String = withContext(Dispatchers.IO) {
        // A missing PIN aborts before any network call.
        val pin = sessionStore.loadOpPassword() ?: throw NeedPinException()
        val api = LeapmotorApi(session)
        val control = Commands.buildFridgeControl(command)
        val result = withNetworkRetry { api.sendControl(control, pin) }
        // The fridge command polls four times. If none confirms, it returns a "check on the
        // vehicle" message rather than a failure.
        repeat(4) { attempt ->
            Thread.sleep(ControlResultPollingPolicy.delayBeforeAttempt(attempt))
            val poll = api.queryControlResult(result.msgID)
            // "result" takes precedence over "code". Comparing as strings accepts both numeric and
            // textual 0 or 200.
            val rawCode = poll.opt("result") ?: poll.opt("code")
            when (rawCode?.toString()) {
                "0", "200" -> return@withContext control.label + "执行成功"
            }
        }
        "指令已下发，请在车辆上确认执行结果"
    }

    /**
     * Any failure yields null rather than an exception.
     */
    suspend fun loadChargePlan(): VehicleChargePlan? = withContext(Dispatchers.IO) {
        runCatching { LeapmotorApi(session).getVehicleChargePlan() }.getOrNull()
    }

    suspend fun unlockCharger(): String = controlChargeGun("unlockCharger")

    suspend fun startCharging(): String = controlChargeGun("startCharging")

    suspend fun stopCharging(): String = controlChargeGun("stopCharging")

    private suspend fun controlChargeGun(commandName: String): String =
        withContext(Dispatchers.IO) {
            val pin = sessionStore.loadOpPassword() ?: throw NeedPinException()
            val api = LeapmotorApi(session)
            val control = Commands.build(commandName)
            val sendResult = withNetworkRetry { api.sendControl(control, pin) }
            // Unlocking is judged by the control result alone, never by telemetry. With no polling
            // id it fails at once, without waiting.
            if (commandName == "unlockCharger") {
                if (!sendResult.hasPollingId()) {
                    return@withContext ChargingControlRules.resultMessage(
                        commandName = commandName,
                        success = false,
                        chargeState = null,
                    )
                }
                repeat(ControlResultPollingPolicy.chargeGunMaxAttempts) { attempt ->
                    Thread.sleep(ControlResultPollingPolicy.delayBeforeAttempt(attempt))
                    val poll = runCatching { api.queryControlResult(sendResult.msgID) }.getOrNull()
                    if (poll != null &&
                        ChargingControlRules.queryConfirmed(
                            poll.opt("result"),
                            poll.opt("code"),
                            poll.opt("data"),
                        )
                    ) {
                        return@withContext ChargingControlRules.resultMessage(
                            commandName = commandName,
                            success = true,
                            chargeState = null,
                        )
                    }
                }
                return@withContext ChargingControlRules.resultMessage(
                    commandName = commandName,
                    success = false,
                    chargeState = null,
                )
            }
            // Poll the control result and read the vehicle's charge state on every other attempt
            val pollReadAttempts = 8
            var queryConfirmed = false
            var lastChargeState: Int? = null
            var lastReadError: Exception? = null
            repeat(pollReadAttempts) { attempt ->
                Thread.sleep(2_000)
                // Once the control result is confirmed, further queries are skipped while
                // telemetry reads continue. Without a polling id, only telemetry can confirm
                // success.
                if (!queryConfirmed && sendResult.hasPollingId()) {
                    val poll = runCatching { api.queryControlResult(sendResult.msgID) }.getOrNull()
                    if (poll != null) {
                        queryConfirmed = ChargingControlRules.queryConfirmed(
                            poll.opt("result"),
                            poll.opt("code"),
                            poll.opt("data"),
                        )
                    }
                }
                // With 8 attempts this reads the charge state on attempts 1, 3, 5 and 7, about
                // every 4 s over roughly 16 s. The last-attempt clause ensures a final read even
                // if the count becomes even.
                if (attempt % 2 == 1 || attempt == pollReadAttempts - 1) {
                    val chargeState = try {
                        readChargeState(api)
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: Exception) {
                        lastReadError = failure
                        null
                    }
                    if (chargeState != null) {
                        lastChargeState = chargeState
                        if (ChargingControlRules.telemetryMatches(commandName, chargeState)) {
                            return@withContext ChargingControlRules.resultMessage(
                                commandName = commandName,
                                success = true,
                                chargeState = chargeState,
                            )
                        }
                    }
                }
            }
            // The result is reported as pending only when no read ever returned a state and at
            // least one read threw. Otherwise the last state seen decides the failure message.
            if (lastChargeState == null && lastReadError != null) {
                return@withContext "指令已发送，车况刷新失败，执行结果待确认"
            }
            ChargingControlRules.resultMessage(
                commandName = commandName,
                success = false,
                chargeState = lastChargeState,
            )
        }

    private fun readChargeState(api: LeapmotorApi): Int? {
        val st = withNetworkRetry { api.getVehicleState() }
        val status = mergeComfortOptimistic(buildStatus(st))
        cacheStatus(session.selectedVin, st)
        // The status and the timestamp are set before the snapshot, so the snapshot stores the
        // same timestamp.
        _status.value = status
        _lastUpdated.value = System.currentTimeMillis()
        StatusSnapshot.put(status, _lastUpdated.value)
        // Journal and ChargeWatch errors are swallowed so they cannot change the returned charge
        // state.
        runCatching {
            journal.observeChargeCycle(
                status.chargeState,
                status.soc,
                OwnershipStats.kmFromText(status.totalMileage),
            )
            ChargeWatch.reschedule(appContext, status.chargeState, status.chargeRemainMinutes)
        }
        return status.chargeState
    }
}
