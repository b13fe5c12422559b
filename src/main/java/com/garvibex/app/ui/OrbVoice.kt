package com.garvibex.app.ui

/** 悬浮球的语音识别状态。 */
private object OrbVoice {
    /**
     * Private to this file; states are plain Ints, not an enum.
     */
    const val IDLE = 0        // 待命
    const val LISTENING = 1   // 聆听中
    const val RECOGNIZING = 2 // 识别中
}
