/*
 * Holds five nullable open flags, where null means no reading. Two derived properties let callers
 * tell "no data" from "all closed" and list the open ones.
 */
package com.garvibex.app.ui

/** 车门开合状态。未知时为 null。 */
data class DoorStates(
    val driver: Boolean? = null,
    val passenger: Boolean? = null,
    val leftRear: Boolean? = null,
    val rightRear: Boolean? = null,
    val hood: Boolean? = null,
) {
    /**
     * True if any flag has a reading, even false; the all-null default gives false.
     */
    val hasAnySignal: Boolean
        get() = driver != null || passenger != null || leftRear != null || rightRear != null || hood != null

    /**
     * Only true flags add a label, in fixed order; false and null are skipped. For example,
     * driver=true with hood=null gives just 左前门.
     */
    val openLabels: List<String>
        get() = buildList {
            if (driver == true) add("左前门")
            if (passenger == true) add("右前门")
            if (leftRear == true) add("左后门")
            if (rightRear == true) add("右后门")
            if (hood == true) add("前舱盖")
        }
}
