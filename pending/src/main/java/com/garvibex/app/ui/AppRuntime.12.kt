package com.garvibex.app.ui

import com.garvibex.app.Commands
import com.garvibex.app.LeapmotorApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows one part of the AppRuntime class: the control-command flow, the
// outcome checks that follow a sent command, and the widget variant of the command.
// The members below are declared in other parts of the class and are used here:
//   val sessionStore: SessionStore
//   val session: Session
//   fun <T> withNetworkRetry(block: () -> T): T
//   private fun rememberComfortTarget(commandName: String)
//   private fun buildStatus(st: JSONObject, observeCaps: Boolean): CarStatus
//   private fun parseAcOn(st: JSONObject): Boolean?
//   private suspend fun runDefrost(api: LeapmotorApi, pin: String, waitForResult: Boolean): String
//   private fun firstResultCode(resp: JSONObject): String?
//   private fun resultPollDelayMs(attempt: Int): Long
class AppRuntime {

    private companion object

    suspend fun control(commandName: String, presetAcTemperature: Int? = null, resultWaitMs: Long? = null): String =
        withContext(Dispatchers.IO) {
            // A missing operation PIN fails here, before any client is built or any command is
            // sent.
            val pin = sessionStore.loadOpPassword() ?: throw NeedPinException()
            val client = LeapmotorApi(session)
            // Only an explicit 0 skips the wait; null still waits for the defrost result.
            if (commandName == "defrost") return@withContext runDefrost(client, pin, resultWaitMs == null || resultWaitMs != 0L)
            val command = if (presetAcTemperature != null) Commands.buildAc(presetAcTemperature) else Commands.build(commandName)
            val result = withNetworkRetry { client.sendControl(command, pin) }
            // This runs only after sendControl returned, so a failed send records no comfort
            // target.
            rememberComfortTarget(commandName)
            if (resultWaitMs == null || resultWaitMs != 0L) {
                // A caller's budget wins; otherwise cmdid "170" gets 8 s and everything else 20 s.
                val budget = resultWaitMs ?: if (command.cmdid == "170") 8_000L else 20_000L
                val deadline = System.currentTimeMillis() + budget
                var attempt = 0
                var resolved = false
                while (System.currentTimeMillis() < deadline) {
                    // The sleep is not capped to the time left, so the last query can land after
                    // the deadline.
                    Thread.sleep(resultPollDelayMs(attempt++))
                    // A failed query counts as no answer; polling goes on until the deadline.
                    val resp = runCatching { client.queryControlResult(result.msgID) }.getOrNull() ?: continue
                    // Only "0" or "200" counts as resolved; any other code, or none, keeps
                    // polling.
                    if (firstResultCode(resp).let { it == "0" || it == "200" }) {
                        resolved = true
                        break
                    }
                }
                // A preset-temperature command is checked as turning the AC on.
                val verifyAs = if (presetAcTemperature != null) "acOn" else commandName
                val verdict = if (resolved) verifyOutcome(client, verifyAs) else null
                return@withContext when {
                    verdict == true -> "${command.label}执行成功"
                    verdict == false -> "${command.label}指令已发出，但车辆状态还没变化，请下拉刷新或到车上确认"
                    // Resolved but unverifiable (no topic, horn, or no usable reading) still
                    // reports success.
                    resolved -> "${command.label}执行成功"
                    else -> timeoutOutcome(client, commandName, presetAcTemperature)
                }
            }
            "${command.label}指令已下发"
        }

    // confirm the control actually took effect by re-reading the vehicle state
    // over a short budget
    private fun verifyOutcome(client: LeapmotorApi, commandName: String): Boolean? {
        val topic = ControlFeedback.topicOf(commandName) ?: return null
        if (topic == "horn") return null
        val window = if (topic == "ac") 6_000L else 12_000L
        val deadline = System.currentTimeMillis() + window
        var sawSettled = false
        while (true) {
            val remaining = deadline - System.currentTimeMillis()
            // Returns false only if some reading settled without reaching the target; no usable
            // reading gives null.
            if (remaining <= 0L) return if (sawSettled) false else null
            // With 4 s steps, the 6 s AC window reads at 4 s and 6 s, and the 12 s window reads
            // three times.
            Thread.sleep(minOf(4_000L, remaining))
            val state = runCatching { client.getVehicleState() }.getOrNull() ?: continue
            val status = runCatching { buildStatus(state, observeCaps = false) }.getOrNull() ?: continue
            when (ControlFeedback.reached(commandName, status)) {
                true -> return true
                false -> sawSettled = true
                null -> {}
            }
        }
    }

    // after no result arrived in time, word the reply from the current AC state
    private fun timeoutOutcome(client: LeapmotorApi, commandName: String, presetAcTemperature: Int?): String {
        // Non-AC commands get a generic reply without reading the vehicle state.
        if (commandName != "acOn" && commandName != "acOff" && presetAcTemperature == null) {
            return "指令已经发出，车辆还没回话，请稍后在车上确认"
        }
        val on = runCatching { parseAcOn(client.getVehicleState()) }.getOrNull()
        val acRequested = presetAcTemperature != null || commandName == "acOn"
        return when {
            acRequested && on == true -> "空调已开启"
            !acRequested && on == false -> "空调已关闭"
            !acRequested -> "关闭指令已经发出，但车辆显示空调还在运行，请到车上确认"
            else -> "开启指令已经发出，但暂时读不到空调状态，下拉刷新看看"
        }
    }

    // widget short-command path: send, poll for a terminal result inside a
    // bounded budget (success → 已执行), return the widget's wording either way
    suspend fun controlForWidget(commandName: String, budgetMs: Long = 3_500L): String = withContext(Dispatchers.IO) {
        val pin = sessionStore.loadOpPassword() ?: throw NeedPinException()
        val client = LeapmotorApi(session)
        // Unlike control, this path has no defrost or preset-temperature handling and no state
        // check.
        val command = Commands.build(commandName)
        val result = withNetworkRetry { client.sendControl(command, pin) }
        rememberComfortTarget(commandName)
        val deadline = System.currentTimeMillis() + budgetMs
        var attempt = 0
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(resultPollDelayMs(attempt++))
            val resp = runCatching { client.queryControlResult(result.msgID) }.getOrNull() ?: continue
            if (firstResultCode(resp).let { it == "0" || it == "200" }) return@withContext "${command.label}已执行"
        }
        "${command.label}已下发，车辆还没回话"
    }

}
