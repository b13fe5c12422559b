/*
 * Describes the states of an official photo lookup; only Ready carries upload time and revision,
 * and failure states carry a message.
 */
package com.garvibex.app

sealed interface OfficialPhotoStatus {
    data object Idle : OfficialPhotoStatus
    data object Loading : OfficialPhotoStatus
    data class Ready(val uploadTimeMs: Long, val revision: Int) : OfficialPhotoStatus
    data object Empty : OfficialPhotoStatus
    data class Unsupported(val message: String) : OfficialPhotoStatus
    data class Failed(val message: String) : OfficialPhotoStatus
}
