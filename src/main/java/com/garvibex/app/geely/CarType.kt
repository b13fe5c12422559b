/*
 * Sorts a car nickname into SUV, sedan or unknown by case-insensitive substring matching against
 * two keyword lists, then maps that body type to one of two drawable resources for the app's
 * default illustration or the widget. UNKNOWN gets the sedan drawable.
 */
package com.garvibex.app.geely

import com.garvibex.app.R

/**
 * 车型识别：按车辆昵称把车身归为 轿车 / SUV，
 * 默认插画按车身换不同图片。
 */
object CarType {

    enum class Body { SEDAN, SUV, UNKNOWN }

    // SUV / 跨界车型关键字（命中即判 SUV）。
    private val SUV_WORDS = listOf(
        "星越", "博越", "缤越", "豪越", "ICON", "icon", "远景X", "远景x",
        "帝豪GS", "帝豪S", "银河L7", "银河l7", "领克01", "领克05", "领克06",
        "领克09", "极氪X", "坦克", "缤智", "银河E5", "星舰7", "博越L", "星越L",
    )

    // 轿车关键字。
    private val SEDAN_WORDS = listOf(
        "星瑞", "帝豪", "缤瑞", "博瑞", "远景", "领克03", "领克02",
        "银河E8", "银河L6", "银河l6", "几何A", "几何C", "逸动",
    )

    fun detect(name: String): Body {
        if (name.isBlank()) return Body.UNKNOWN
        // The SUV list is checked first, so a name that contains an SUV keyword whose prefix is
        // also a sedan keyword resolves to SUV.
        if (SUV_WORDS.any { name.contains(it, ignoreCase = true) }) return Body.SUV
        if (SEDAN_WORDS.any { name.contains(it, ignoreCase = true) }) return Body.SEDAN
        return Body.UNKNOWN
    }

    /** 默认插画：SUV 用 SUV 插画，其余用轿车插画。 */
    fun defaultImage(name: String): Int = when (detect(name)) {
        Body.SUV -> R.drawable.car_three_quarter_suv
        else -> R.drawable.car_three_quarter
    }

    /** 桌面小部件用的插画。 */
    fun widgetImage(name: String): Int = when (detect(name)) {
        Body.SUV -> R.drawable.car_widget_suv
        else -> R.drawable.car_widget_sedan
    }
}
