package com.garvibex.app.tiles

/**
 * MOMENTARY specs pass an empty off action. Only TOGGLE specs carry separate on/off actions and
 * labels.
 */
enum class TileKind {
    /** 上锁 / 解锁 / 鸣笛 / 预热：点一下发一个动作，无对应"关闭"。 */
    MOMENTARY,

    /** 空调 / 后备箱 / 车窗 / 遮阳帘：点一下切换开关，状态随动。 */
    TOGGLE,
}
