package com.garvibex.app.bluetooth

/** 钥匙指令；identifier 与车端回复的 CommandResult.identifier 对应（"3" 为设置）。 */
enum class BleLockAction(val identifier: String) {
    UNLOCK("1"),
    LOCK("2"),
}
