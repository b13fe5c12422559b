/*
 * Wraps a control response's raw JSON together with its message id.
 */
package com.garvibex.app

import org.json.JSONObject

data class ControlResult(val msgID: String, val raw: JSONObject) {
  /**
   * This is false when msgID is empty or only whitespace.
   */
  fun hasPollingId(): Boolean = msgID.isNotBlank()
}
