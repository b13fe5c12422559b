/*
 * Mutable holder whose Path fields start null and whose size fields start at sentinel values.
 */
package com.garvibex.app.ui

import androidx.compose.ui.graphics.Path

/**
 * 车身各部件 Path 的缓存，w / h / f 记录构建时的参数。
 */
internal class CarPathCache {
    var body: Path? = null
    var windshield: Path? = null
    var rearWindow: Path? = null
    var lampLeft: Path? = null
    var lampRight: Path? = null
    var w: Float = -1f
    var h: Float = -1f
    /**
     * NaN never equals itself, so an equality check on f fails until assigned.
     */
    var f: Float = Float.NaN
}
