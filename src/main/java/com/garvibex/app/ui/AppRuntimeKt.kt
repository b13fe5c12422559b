package com.garvibex.app.ui

private const val CONTROL_RESULT_MAX_WAIT_MS = 20_000L

private const val AC_RESULT_MAX_WAIT_MS = 8_000L

private const val DEFROST_VARIANT_GAP_MS = 1_200L

private const val VERIFY_CONTROL_WINDOW_MS = 12_000L

private const val VERIFY_CONTROL_GAP_MS = 4_000L

private const val AC_VERIFY_WINDOW_MS = 6_000L

private const val POWER_DRAIN_GAP_MS = 800L

private const val DEFROST_CONFIRM_ROUNDS = 4

private const val DEFROST_CONFIRM_GAP_MS = 2_200L

private const val DEFROST_PRECONDITION_MS = 1_500L

/**
 * 15 * 60 * 1000 = 900,000 ms, i.e. fifteen minutes.
 */
private const val MILEAGE_ENERGY_TTL_MS = 15 * 60 * 1000L
