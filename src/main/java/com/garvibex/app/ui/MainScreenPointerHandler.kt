package com.garvibex.app.ui

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.consumeAllChanges

// Swallows every pointer event so touches never reach the content underneath.
internal val MainScreenPointerHandler = PointerInputEventHandler {
  awaitPointerEventScope {
    // Never exits on its own. It stops only when the surrounding coroutine is cancelled. The
    // initial pass reaches this node before the content inside it, which then sees each change
    // consumed.
    while (true) {
      awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consumeAllChanges(); }
    }
  }
}
