/*
 * Hands each Boolean the flow emits straight to the supplied change callback, unchanged.
 */
package com.garvibex.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class CarModelGoneCollector(
    private val onCarModelGoneChange: (Boolean) -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = onCarModelGoneChange(value)
}
