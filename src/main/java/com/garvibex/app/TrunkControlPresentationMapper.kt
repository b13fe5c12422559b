package com.garvibex.app

object TrunkControlPresentationMapper {
    /**
     * Maps the known trunk state to the command that toggles it; UNKNOWN
     * offers no command.
     */
    fun fromState(state: TrunkState): TrunkControlPresentation = when (state) {
        TrunkState.CLOSED -> TrunkControlPresentation("trunkOpen", "打开后备箱")
        TrunkState.OPEN -> TrunkControlPresentation("trunkClose", "关闭后备箱")
        // No command here, so a missing state never sends an open or close.
        TrunkState.UNKNOWN -> TrunkControlPresentation(
            command = null,
            contentDescription = "后备箱状态未知，打开 App 刷新"
        )
    }
}
