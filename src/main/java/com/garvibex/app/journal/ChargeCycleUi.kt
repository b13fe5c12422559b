package com.garvibex.app.journal

/**
 * 充电一圈的 UI 状态。
 */
sealed interface ChargeCycleUi {
    /** 当前行驶：充电起点到现在的距离。 */
    data class Ready(
        val km: Double,
        val at: Long,
        val soc: Int?,
        /** 在途只升的最高 soc。 */
        val socPeak: Int?,
        /** 是否已判定充满。 */
        val full: Boolean,
        /** 是否为手动锚点。 */
        val manual: Boolean,
    ) : ChargeCycleUi

    /** 当前公里数不可用。 */
    data object NoKm : ChargeCycleUi

    /** 没有充电锚点，或公里数回退到锚点之前。 */
    data object NoAnchor : ChargeCycleUi
}
