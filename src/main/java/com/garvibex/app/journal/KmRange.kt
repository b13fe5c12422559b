/*
 * Period units from DAY to YEAR, each with a short Chinese label.
 */
package com.garvibex.app.journal

enum class KmRange(val label: String) { DAY("日"), WEEK("周"), MONTH("月"), YEAR("年") }
