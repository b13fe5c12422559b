package com.garvibex.app.ui

import androidx.compose.ui.layout.LayoutCoordinates

/** 概览轮胎名片布局的测量结果。 */
internal class TireMeasure {
    /** 轮胎行的 layout 坐标。 */
    var rowCoords: LayoutCoordinates? = null
    /** 名片实际高度（px）。 */
    var measuredHeight: Int = -1
}
