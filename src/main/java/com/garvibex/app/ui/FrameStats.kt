package com.garvibex.app.ui

/** 监控采样窗口内的实测帧率。 */
data class FrameStats(val fps: Int = 0, val refreshRate: Int = 60, val peakRate: Int = 60)
