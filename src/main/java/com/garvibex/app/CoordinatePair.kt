/*
 * Holds untyped latitude and longitude that may each be null.
 */
package com.garvibex.app

data class CoordinatePair(val latitude: Any?, val longitude: Any?) {
  fun hasAnyValue(): Boolean = latitude != null || longitude != null
}
