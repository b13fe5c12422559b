/*
 * Signals a failed, empty or unusable weekly energy API response.
 */
package com.garvibex.app

class WeeklyEnergyException(message: String) : Exception(message)
