/*
 * Says which prompt to show after login: vehicle config, or none.
 */
package com.garvibex.app

enum class PostLoginPrompt {
    VEHICLE_CONFIG,
    NONE,
}
