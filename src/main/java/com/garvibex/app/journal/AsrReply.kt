package com.garvibex.app.journal

/** 一次在线识别的结果：认出的文字，或给人看的失败原因（两者只有一个有值）。 */
data class AsrReply(val text: String? = null, val error: String? = null)
