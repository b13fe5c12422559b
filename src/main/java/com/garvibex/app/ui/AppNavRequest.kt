/*
 * Keeps one pending navigation target: request overwrites any unconsumed target, and the handler
 * calls consume to reset it to null.
 */
package com.garvibex.app.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 跨界面导航请求：一处 request 写入目标，监听方处理后 consume 清空，防止重复处理。
 */
object AppNavRequest {
  /** 导航目标：操作密码。 */
  const val OP_PASSWORD = "op_password"
  /** 导航目标：重新登录。 */
  const val RELOGIN = "relogin"

  private val _target = MutableStateFlow<String?>(null)
  val target: StateFlow<String?> = _target.asStateFlow()

  /**
   * Setting a value equal to the current one emits nothing new to collectors.
   */
  fun request(target: String) { _target.value = target }
  fun consume() { _target.value = null }
}
