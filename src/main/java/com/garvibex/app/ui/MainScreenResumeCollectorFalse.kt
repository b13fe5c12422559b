/*
 * Collects Unit emissions and, for each one, writes false (the !true below) into the shared
 * resumed state through setResumed.
 */
package com.garvibex.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class MainScreenResumeCollectorFalse<T> : FlowCollector<Unit> {
  @JvmField
  val resumed: MutableState<Boolean?>

  constructor(resumed: MutableState<Boolean?>) : super() {
    this.resumed = resumed
  }

  override suspend fun emit(value: Unit) = setResumed(resumed, !true)
}
