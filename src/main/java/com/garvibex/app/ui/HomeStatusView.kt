package com.garvibex.app.ui

import com.garvibex.app.DrivingTone

/** 渲染层只负责如何绘制；所有值、文案、胶囊内容都来自纯 view-model。 */
data class HomeStatusView(
    val primary: String,
    val detail: String? = null,
    val tone: DrivingTone? = null,
    val tokens: List<StatusToken> = emptyList()
)
