/*
 * A city record whose id joins the province and the name with a slash.
 */
package com.garvibex.app.journal

/** 一座城市：所属省、城名与代表坐标；稳定标识为「省/城」。 */
data class City(
    val province: String,
    val name: String,
    val lat: Float,
    val lon: Float,
) {
    val id: String get() = "$province/$name"
}
