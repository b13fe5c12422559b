// Stand-in for the plate keyboard library com.parkingwang.keyboard (no registry serves it): only the members the app calls.
package com.parkingwang.keyboard

/** 车牌号变化回调。 */
interface OnInputChangedListener {
    fun onChanged(number: String, isCompleted: Boolean)
    fun onCompleted(number: String, isAutoCompleted: Boolean)
}
