/*
 * Lists the two outcomes of the session-expired dialog.
 */
package com.garvibex.app

enum class SessionExpiredDialogAction {
    DISMISS_REQUESTED,
    CONFIRM_RELOGIN,
}
