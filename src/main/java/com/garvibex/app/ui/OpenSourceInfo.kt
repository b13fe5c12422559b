package com.garvibex.app.ui

/**
 * Compile-time constants are inlined where they are used, so edits take effect only once callers
 * are recompiled.
 */
object OpenSourceInfo {
    /** Original project's repository */
    const val PROJECT_URL = "https://git.example/sample-author/leapauto"
    const val PROJECT_NAME = "吉利智控（leapauto）"
    const val AUTHOR = "sample-author"

    /** Thanks to the original project */
    const val THANKS =
        "原作者凭一己之力啃下了吉利车云协议的梳理、BLE 无感蓝牙钥匙与国密鉴权这些难度极高的工作，" +
            "还把整套成果完整地开源出来。代码结构干净、接口注释详尽，连车型差异和信号边界都交代得清清楚楚 —— " +
            "这份工程完成度和分享精神，都值得一句由衷的佩服。" +
            "图个吉利所做的，只是在这套扎实的底座上，按自己的用车习惯把界面和交互重做了一遍罢了。"

    /** Lead-in text for the thanks */
    const val LEAD =
        "图个吉利不是从零写起的。正是站在巨人的肩膀上，才有了今天这个能每天顺手用一用的 App。"
}
