/*
 * Reads the scheduled charging plan from a config object, turning missing or blank fields into
 * defaults or nulls.
 */
package com.garvibex.app

import org.json.JSONObject

// 预约充电计划
data class VehicleChargePlan(
    val isEnable: Boolean,
    val beginTime: String?,
    val endTime: String?,
    val cycles: String?,
    val circulation: Int,
    val recharge: Boolean,
    val percent: Int?
) {
    companion object {
        // 计划位于配置的 "3" 键下；isEnable、beginTime、percent 均缺失时视为没有计划
        fun fromConfig(config: JSONObject?): VehicleChargePlan? {
            val plan = config?.optJSONObject("3") ?: return null
            // optInt yields -1 when isEnable is missing or not numeric.
            if (plan.optInt("isEnable", -1) == -1 && !plan.has("beginTime") && !plan.has("percent")) {
                return null
            }
            return VehicleChargePlan(
                isEnable = plan.optInt("isEnable", -1) == 1,
                beginTime = plan.optString("beginTime").takeIf { it.isNotBlank() },
                endTime = plan.optString("endTime").takeIf { it.isNotBlank() },
                cycles = plan.optString("cycles").takeIf { it.isNotBlank() },
                circulation = plan.optInt("circulation", 1),
                recharge = plan.optInt("recharge", 0) == 1,
                percent = plan.optInt("percent", 100).takeIf { it in 50..100 }
            )
        }
    }
}
