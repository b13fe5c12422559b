package com.garvibex.app.ui

/** 「所属感」背景的一个候选。 */
data class OwnershipBackdrop(
    val id: String,
    val label: String,
    val res: Int,
    /** 铺到背景上的暗化系数。 */
    val scrim: Float,
)
