package com.garvibex.app

/**
 * Enumerates update states, from up to date through download and install to failure.
 */
enum class OtaStatus {
    UP_TO_DATE,
    UPDATE_AVAILABLE,
    DOWNLOADING,
    DOWNLOADED,
    INSTALLING,
    SCHEDULED,
    FAILED,
    UNKNOWN
}
