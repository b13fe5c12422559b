package com.garvibex.app.ui

import com.garvibex.app.Commands
import com.garvibex.app.ControlResultPollingPolicy
import com.garvibex.app.LeapmotorApi
import com.garvibex.app.ScheduledAcPlan
import com.garvibex.app.ScheduledAcState
import com.garvibex.app.SessionStore
import com.garvibex.app.VehicleOtaInfo
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppRuntime(
    val sessionStore: SessionStore
) {
    suspend fun loadScheduledAc(): ScheduledAcState? = withContext(Dispatchers.IO) {
        // Any failure, network or parsing, is reported as null rather than thrown.
        runCatching { LeapmotorApi(session).getScheduledAirConditioning() }.getOrNull()
    }

    suspend fun applyScheduledAc(plan: ScheduledAcPlan): String = withContext(Dispatchers.IO) {
        // Without a stored operation PIN this throws NeedPinException before any request is made.
        val pin = sessionStore.loadOpPassword() ?: throw NeedPinException()
        LeapmotorApi(session).setScheduledAirConditioning(plan, pin)
        if (plan.enabled) "定时空调已设置（每天 ${plan.startTime}）" else "定时空调已取消"
    }

    suspend fun loadOtaInfo(): VehicleOtaInfo? = withContext(Dispatchers.IO) {
        // A missing or blank VIN returns null without calling the API.
        val vin = session.selectedVin?.takeIf(String::isNotBlank) ?: return@withContext null
        runCatching { LeapmotorApi(session).getVehicleOtaInfo(vin) }.getOrNull()
    }

    suspend fun downloadOta(taskId: String): String = runFotaCommand("fotaDownload:$taskId")

    suspend fun installOta(taskId: String): String = runFotaCommand("fotaInstall:$taskId")

    suspend fun scheduleOta(taskId: String, scheduleTime: String): String =
        runFotaCommand("fotaSchedule:$taskId:$scheduleTime")

    private suspend fun runFotaCommand(commandName: String): String = withContext(Dispatchers.IO) {
        val pin = sessionStore.loadOpPassword() ?: throw NeedPinException()
        val api = LeapmotorApi(session)
        val command = Commands.build(commandName)
        // Only sending is retried; the result polls below are not, so an exception while polling
        // propagates.
        val result = withNetworkRetry { api.sendControl(command, pin) }
        // Poll the command result a few times; fall back to a "sent" message if no success code arrives.
        repeat(4) { attempt ->
            Thread.sleep(ControlResultPollingPolicy.delayBeforeAttempt(attempt))
            val queryJson = api.queryControlResult(result.msgID)
            // "result" is read before "code"; either "0" or "200" counts as success.
            val code = queryJson.opt("result")?.toString() ?: queryJson.opt("code")?.toString()
            if (code == "0" || code == "200") return@withContext "${command.label}成功"
        }
        "指令已下发，请在车辆上确认执行结果"
    }

    val hasPin: Boolean
        get() = sessionStore.loadOpPassword() != null

    private data class ResolvedLocation(
        val latitude: Double?,
        val longitude: Double?,
        val hint: String?,
        val seenAt: Long,
        val source: String?
    )

    private fun parseOnOff(value: Any?): Boolean? {
        /**
         * JSONObject.NULL is treated like a missing value.
         */
        if (value == null || value == JSONObject.NULL) return null
        /**
         * Numbers are truncated first, so 0.5 reads as off and 2 as on. Locale.ROOT keeps string
         * matching independent of the device locale; unrecognised strings give null, not false.
         */
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.lowercase(Locale.ROOT)) {
                "1", "true", "on" -> true
                "0", "false", "off" -> false
                else -> null
            }
            else -> null
        }
    }

    fun hasBaiduAsr(): Boolean = true

    private companion object

    data class CustomBackdropState(
        val day: Long = 0L,
        val night: Long = 0L,
        val ownership: Long = 0L,
        val lightAccent: Int = 0,
        val darkAccent: Int = 0,
        val revision: Long = 0L
    ) {
        /**
         * Exhaustive over CustomBackdropKind, so a new kind needs a branch here.
         */
        fun versionOf(kind: CustomBackdropKind): Long = when (kind) {
            CustomBackdropKind.WALLPAPER_DAY -> day
            CustomBackdropKind.WALLPAPER_NIGHT -> night
            CustomBackdropKind.OWNERSHIP -> ownership
        }

        fun accent(dark: Boolean): Int = if (dark) darkAccent else lightAccent
    }
}
