package com.garvibex.app

/** 空调温度请求的进度：已结束（成功、失败或超时）的最新请求号。请求号递增。 */
data class ClimateControlRequestState(val lastFinishedRequestId: Long = 0L) {
    fun isTerminalFor(requestId: Long): Boolean = requestId <= lastFinishedRequestId
}
