package com.garvibex.app.geely

/** 一条车控动作。 */
data class ControlAction(
    val name: String,
    val serviceId: String,
    val command: String,
    val params: List<Pair<String, String>> = emptyList(),
    val duration: Int? = null,
)
