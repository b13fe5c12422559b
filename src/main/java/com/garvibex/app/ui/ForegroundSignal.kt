/*
 * Process-wide bus for resume, pause and network-restored signals, each a Unit SharedFlow fed by
 * non-suspending tryEmit.
 */
package com.garvibex.app.ui

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 「App 回到前台 / 进入后台 / 网络恢复」信号总线（进程级单例）。
 *
 * 回到前台信号用 SharedFlow(replay=1)，保证"信号先于收集者发出"也不丢。
 */
object ForegroundSignal {
    private val _events = MutableSharedFlow<Unit>(replay = 1)
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    /** App 回到前台时触发。 */
    fun emitResume() { _events.tryEmit(Unit) }

    /** App 进入后台时触发。 */
    private val _pauseEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val pauseEvents: SharedFlow<Unit> = _pauseEvents.asSharedFlow()
    fun emitPause() { _pauseEvents.tryEmit(Unit) }

    /**
     * With no replay, a signal sent while nothing collects is lost. With a collector, one pending
     * signal is buffered, and further tryEmit calls fail until it is taken.
     */
    private val _networkEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val networkEvents: SharedFlow<Unit> = _networkEvents.asSharedFlow()

    /** 网络恢复时触发。 */
    fun emitNetworkRestored() { _networkEvents.tryEmit(Unit) }
}
