package com.garvibex.app.ui

/** 窗口内 CPU 单帧耗时（同步+绘制）均值（ms）+ GPU 耗时均值（ms）；-1 表示未采到。 */
data class FrameCost(val cpuMs: Float = -1f, val gpuMs: Float = -1f)
