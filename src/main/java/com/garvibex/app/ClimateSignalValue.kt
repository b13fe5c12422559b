package com.garvibex.app

import org.json.JSONObject

/** 空调相关车况信号的原始值归一：数字、布尔或文本都先去空白再判断。 */
object ClimateSignalValue {
    /** 空、JSON null 或空白文本为 null，其余为去空白后的文本。 */
    fun raw(value: Any?): String? {
        if (value == null || value == JSONObject.NULL) return null
        return value.toString().trim().takeIf { it.isNotEmpty() }
    }

    /** true/1/on 为开，false/0/off 为关，其余为 null。 */
    fun boolean(value: Any?): Boolean? = when (raw(value)?.lowercase()) {
        "true", "1", "on" -> true
        "false", "0", "off" -> false
        else -> null
    }
}
