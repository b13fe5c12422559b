package com.garvibex.app.ui

import com.garvibex.app.Commands
import com.garvibex.app.ControlCommand
import com.garvibex.app.ControlPollBackoff
import com.garvibex.app.LeapmotorApi
import com.garvibex.app.VehicleSignals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppRuntime {
    private val statusFlow: StateFlow<CarStatus?>

    private companion object {
        private const val DEFROST_APPLY_DELAY_MS = 1500L
        private const val DEFROST_POLL_ATTEMPTS = 4
        private const val DEFROST_POLL_DELAY_MS = 2_200L
    }

    private suspend fun runDefrost(api: LeapmotorApi, pin: String, waitForResult: Boolean = true): String {
        // Any failure turning the AC on is ignored. The pause gives it time to take effect before
        // the first defrost command.
        if (statusFlow.value?.acOn != true) {
            runCatching { withNetworkRetry { api.sendControl(Commands.build("acOn"), pin) } }
            delay(DEFROST_APPLY_DELAY_MS)
        }

        // 依次尝试各出风组合；车端上报未进入除霜时再尝试下一种。
        val variants = Commands.DEFROST_VARIANTS
        var sawKnownRefusal = false
        variants.forEachIndexed { index, variant ->
            withNetworkRetry {
                api.sendControl(ControlCommand("170", variant, "开启前挡除霜"), pin)
            }
            // Without waiting, only the first variant is ever sent.
            if (!waitForResult) return "前挡除霜指令已下发"

            // Null means no state read gave a usable value, so the next variant is skipped.
            val on = pollDefrostSignal(api)
            when (on) {
                true -> return "前挡除霜已开启"
                false -> {
                    sawKnownRefusal = true
                    // The pause is skipped after the last variant.
                    if (index != variants.lastIndex) delay(1_200)
                }
                null -> return "除霜指令已下发，本车未上报除霜状态"
            }
        }

        return if (sawKnownRefusal) {
            "除霜指令已下发，但车端两种出风组合都没有进入除霜状态，请在车上确认前挡是否出风"
        } else {
            "除霜指令已下发，本车未上报除霜状态"
        }
    }

    /**
     * Polls up to 4 times, 2.2 s apart (about 8.8 s at most). Returns true as soon as a read
     * reports on. Returns the last false reading, or null if every read failed or gave no value.
     */
    private suspend fun pollDefrostSignal(api: LeapmotorApi): Boolean? {
        var latest: Boolean? = null
        repeat(DEFROST_POLL_ATTEMPTS) {
            delay(DEFROST_POLL_DELAY_MS)
            // 查询失败时忽略本次结果，继续轮询。
            val on = runCatching {
                VehicleSignals.bool(pick(api.getVehicleState(), "windshieldDefrost", "1945"))
            }.getOrNull()
            if (on == true) return true
            if (on != null) latest = on
        }
        return latest
    }

    suspend fun shutDownPowerDrains(
        commands: List<String>,
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): String = withContext(Dispatchers.IO) {
        val setup = loadSetup()
        val pin = setup.controlPin.takeIf(String::isNotBlank)
            ?: return@withContext "未设置控制 PIN。"

        // PowerD_ssh 单独处理，不作为普通控制命令下发。
        val usablePowerDrainCommands = commands.filterNot { it == "PowerD_ssh" }
        if (usablePowerDrainCommands.isEmpty()) return@withContext "当前没有可用的耗电关闭项。"

        currentApi().queryAuthStatus(pin)
        val status = statusFlow.value ?: refreshStatus().getOrNull()
        val windows = status?.windows.orEmpty()
        // Blocks only when a window is open and the doors are also not reported closed.
        if (status != null && windows.any { it.open } && !status.doorsClosed) {
            return@withContext if (status.endAtMs <= System.currentTimeMillis()) {
                "车辆几何方向已满足锁车条件，但后端仍保持未闭合上报。请在车门真正闭合后重新读取状态。"
            } else {
                "车窗或天窗仍打开，禁止锁车"
            }
        }

        currentApi().setHighPower(13, "PowerD_ssh", pin)
        var successCount = 0
        var failureCount = 0
        usablePowerDrainCommands.forEachIndexed { index, code ->
            runCatching {
                val response = currentApi().sendControl(Commands.build(code), pin)
                // The send counts as a success first. It is moved to the failures only if the
                // polled result explicitly reports failure. A null poll result keeps it as a
                // success.
                successCount++
                val eventId = response.optString("runningEventId").takeIf(String::isNotBlank)
                if (eventId != null) {
                    val result = pollControlResult(
                        api = currentApi(),
                        eventId = eventId,
                        pin = pin,
                    )
                    if (result?.bool("success") == false ||
                        result?.optString("result", "").equals("failure", ignoreCase = true)
                    ) {
                        successCount--
                        failureCount++
                    }
                }
            }.onFailure {
                failureCount++
            }
            // Progress is reported for every command, including failed ones.
            onProgress(index + 1, usablePowerDrainCommands.size)
            delay(250)
        }
        refreshStatus()
        buildString {
            append("已关闭 PowerD_ssh")
            append(" / 成功 $successCount")
            if (failureCount > 0) append(" / 失败 $failureCount")
            append("，控制 PIN 会话已刷新。")
        }
    }

    private fun firstResultCode(resp: JSONObject): String? =
        (resp.opt("result") ?: resp.opt("code"))
            ?.takeUnless { it == JSONObject.NULL }
            ?.toString()
            ?.trim()
            ?.takeIf(String::isNotEmpty)

    private fun resultPollDelayMs(attempt: Int): Long = ControlPollBackoff.delayMs(attempt)

    suspend fun verifyAndSavePin(pin: String): Boolean = withContext(Dispatchers.IO) {
        // Cleared before the query, so a failed check leaves no verified time behind.
        cachedPinVerifiedAtMs = 0L
        // Only a successful PIN authorization updates the saved PIN.
        runCatching { currentApi().queryAuthStatus(pin) }
            .getOrNull()
            ?.takeIf { it.optInt("code", 1) == 1 }
            ?.let {
                controlPin = pin
                cachedPinVerifiedAtMs = System.currentTimeMillis()
                val setup = loadSetup().copy(
                    controlPin = pin,
                    openedAtMs = System.currentTimeMillis(),
                )
                saveSetup(setup)
                setup
            } ?: return@withContext false
        true
    }

}
