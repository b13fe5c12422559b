/*
 * Upper-cases the input, strips every separator run and inserts "·" after the first character.
 */
package com.garvibex.app.geely

/**
 * 车牌格式化。分隔符随便输，规范成 "首位·其余"。例：
 *  - "ab12345" → "A·B12345"
 *  - "京a 88888" → "京·A88888"
 *  - "津·P88888" → "津·P88888"（幂等）
 * 分隔符（空格、·、.、．、-、—、_）一律剥离；中文/字母数字作首字符都支持。
 */
object Plate {
    private val separators = Regex("[\\s·.．\\-—_]+")

    fun format(raw: String): String {
        val s = separators.replace(raw.uppercase(), "")
        // Input made only of separators becomes "", and a single character is returned without a
        // dot.
        if (s.isEmpty()) return ""
        if (s.length == 1) return s
        return s.substring(0, 1) + "·" + s.substring(1)
    }
}
