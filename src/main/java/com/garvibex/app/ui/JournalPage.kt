/*
 * Lists the four journal pages; declaration order fixes each ordinal.
 */
package com.garvibex.app.ui

enum class JournalPage { GOAL, COST, CHECKIN, MILEAGE }
