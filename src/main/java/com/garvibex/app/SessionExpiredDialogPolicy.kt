/*
 * Only CONFIRM_RELOGIN leads to logout; DISMISS_REQUESTED returns false.
 */
package com.garvibex.app

object SessionExpiredDialogPolicy {
    fun shouldLogout(action: SessionExpiredDialogAction): Boolean {
        return action == SessionExpiredDialogAction.CONFIRM_RELOGIN
    }
}
