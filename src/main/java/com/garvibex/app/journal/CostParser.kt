/*
 * CostParser turns a one-line Chinese cost note into a ParsedCost in a fixed order of steps. The
 * raw text is normalized, a date is found, and the matched date text is cut out. The amount is
 * then searched in what remains: unit-suffixed first, then ¥-prefixed, then bare numbers from last
 * to first. The category is matched on the full normalized text, and the remainder, stripped of
 * amounts and digits, becomes the note. Only a missing amount yields null; the regexes and keyword
 * table are immutable.
 */
package com.garvibex.app.journal

import java.time.LocalDate
import kotlin.math.roundToLong

/**
 * 速记解析器：把一句中文速记拆成 [ParsedCost]。
 *
 * 解析顺序：全角转半角 → 识别日期（并从串中剔除）→ 识别金额 → 识别分类 → 余下作备注。
 * 金额必不可少（查不到返回 null）；日期/分类/备注都有兜底（今天 / OTHER / 空），绝不因它们解析失败。
 */
object CostParser {

    /** 上限守卫：超过该金额视为无效。 */
    private const val MAX_AMOUNT = 10_000_000.0

    // 分类关键词表（按优先级从高到低）。首次命中即定，便于"保险"优先于"保养"、"停车费"优先于泛泛的一。
    private val KEYWORDS: List<Pair<CostCategory, List<String>>> = listOf(
        CostCategory.INSURANCE to listOf("交强险", "商业险", "三者险", "车损险", "保险", "车险", "续保", "保费"),
        CostCategory.SERVICE to listOf("维修保养", "保养", "维修", "修车", "机油", "换胎", "补胎", "轮胎",
            "刹车片", "刹车", "电瓶", "空调滤芯", "雨刮", "钣金", "喷漆", "年检", "大修", "工时费"),
        CostCategory.WASH to listOf("洗车", "精洗", "打蜡", "洗内饰", "内饰清洗", "洗车卡", "抛光", "镀晶"),
        CostCategory.CHARGE to listOf("超充", "快充", "慢充", "家充", "充电桩", "充电", "电费", "加电", "充了"),
        CostCategory.FUEL to listOf("加油", "汽油", "柴油", "油费", "92号", "95号", "98号"),
        CostCategory.PARKING to listOf("停车费", "停车", "泊车", "车位", "地库", "月租车位"),
        CostCategory.TOLL to listOf("过路费", "高速费", "通行费", "收费站", "ETC", "etc", "过路"),
        // 裸油号数字排在停车、过路之后，免得"停车 98元"被记成加油。
        CostCategory.FUEL to listOf("92", "95", "98"),
    )

    // 千分位写法（如 3,500 / 1,200.50）。
    private const val THOUSANDS = """\d{1,3}(?:,\d{3})+(?:\.\d{1,2})?"""

    // 金额：带单位（块钱/元）→ 优先最可靠。捕获数字、是否有"万"、单位。
    private val UNIT_PATTERN =
        Regex("""($THOUSANDS|\d+(?:[.,]\d{1,2})?)\s*(万)?\s*(元|块钱|块|人民币|rmb|RMB)""")

    // 金额：带货币符号 ¥ / ￥。
    private val PREFIX_PATTERN = Regex("[¥￥]\\s*($THOUSANDS|\\d+(?:[.,]\\d{1,2})?)")

    /**
     * Used with matches() on a whole token, so commas count as grouping separators only when the
     * entire number is in thousands form.
     */
    private val THOUSANDS_PATTERN = Regex(THOUSANDS)

    // 裸数字候选（无单位兜底）：从最后一个数字往前找，跳过像 6号 这类非花销。
    private val NUMBER_PATTERN = Regex("""\d+(?:[.,]\d{1,2})?""")

    // 日期样式。
    private val ISO_DATE = Regex("""(\d{4})[-/.](\d{1,2})[-/.](\d{1,2})""")
    private val CN_DATE = Regex("""(\d{1,2})\s*月\s*(\d{1,2})\s*[日号]""")
    /**
     * The lookarounds stop a match from starting or ending inside a longer digit run.
     */
    private val SLASH_DATE = Regex("""(?<!\d)(\d{1,2})/(\d{1,2})(?!\d)""")

    /**
     * 解析一句速记。[today] 可注入（测试固定"今天"），生产用本地今天。
     * 返回 null 当且仅当串里查不到一个合法正金额。
     */
    fun parse(raw: String, today: LocalDate = JournalDates.today()): ParsedCost? {
        val text = normalize(raw)
        if (text.isBlank()) return null

        val parsedDate = parseDate(text, today)
        var rest = text
        // Removing the date text first matters for the bare-number fallback. In "300 加油 6月" plus
        // "15号", the 6 would otherwise be picked as the amount.
        parsedDate?.matched?.forEach { rest = rest.replace(it, " ") }

        val amount = parseAmount(rest) ?: return null
        // The category is matched on the full text, so the date text stays visible to keyword
        // matching, including the bare 92/95/98 entries.
        val category = detectCategory(text)
        val date = parsedDate?.date ?: today
        val note = buildNote(rest, amount)

        // hasExplicitDate is true for any recognized date, including 今天.
        return ParsedCost(
            category = category,
            amount = amount,
            date = JournalDates.startOfDay(date),
            note = note,
            hasExplicitDate = parsedDate != null,
        )
    }

    /** 全角数字 → 半角、几类标点归一、压缩连续空白、去首尾空白。 */
    fun normalize(raw: String): String {
        val sb = StringBuilder(raw.length)
        for (c in raw) {
            val mapped = when {
                // Char minus Char gives the Int offset, which is added to '0'.
                c in '０'..'９' -> '0' + (c - '０')          // ０-９
                // A sentence-ending 。 becomes a dot. NUMBER_PATTERN needs digits after the dot, so
                // "加油300。" still yields 300.
                c == '．' || c == '。' -> '.'                   // 全角点/整句句号 → .
                c == '，' -> ','                                 // 全角逗号 → ,
                c == '　' || c == '：' -> ' '                   // 全角空格/全角冒号 → 空格
                else -> c
            }
            sb.append(mapped)
        }
        // Whitespace is collapsed after mapping, so converted full-width spaces merge with
        // neighbouring spaces too.
        return sb.toString().replace(Regex("\\s+"), " ").trim()
    }

    /**
     * 仅抽出速记里的日期（未识别则 null）。同 [parse] 共用日期识别。
     * [today] 可注入（测试固定"今天"），生产用本地今天。
     * @return 该日的 epoch 毫秒（已规整到本地当天零点），未识别返回 null。
     */
    fun detectDate(raw: String, today: LocalDate = JournalDates.today()): Long? {
        // This shares parseDate with parse, so it returns the same day value parse would store.
        val hit = parseDate(normalize(raw), today)
        return hit?.let { JournalDates.startOfDay(it.date) }
    }

    /** 命中的分类，名称里都没有则 OTHER。 */
    fun detectCategory(text: String): CostCategory {
        for ((category, words) in KEYWORDS) {
            // The first category with any substring hit wins. A bare 92/95/98 is tried after
            // parking and toll, so a 92 inside a longer number selects FUEL only when no earlier
            // word hits.
            if (words.any { text.contains(it, ignoreCase = true) }) return category
        }
        return CostCategory.OTHER
    }

    // --- 日期 ---

    private data class DateHit(val date: LocalDate, val matched: List<String>)

    /**
     * Patterns are tried in a fixed order: relative words, then ISO, then month-day, then slash.
     * The first valid hit wins, and only its text is recorded for removal.
     */
    private fun parseDate(text: String, today: LocalDate): DateHit? {
        // 相对词：长词优先（大前天 > 前天 > 昨天/昨日 > 今天/今日/刚才）。
        for ((word, back) in listOf("大前天" to 3L, "前天" to 2L, "昨天" to 1L, "昨日" to 1L, "今天" to 0L, "今日" to 0L, "刚才" to 0L)) {
            // A substring test is used, so 大前天 must be checked before 前天, which it contains.
            if (text.contains(word)) return DateHit(today.minusDays(back), listOf(word))
        }
        // 2026-06-15 / 2026/6/15 / 2026.6.15
        ISO_DATE.find(text)?.let { m ->
            val d = runCatching {
                // An invalid date such as 2026-02-30 throws here, becomes null, and control falls
                // through to the later patterns.
                LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
            }.getOrNull()
            if (d != null) return DateHit(d, listOf(m.value))
        }
        // 6月15号 / 6 月 15 日
        CN_DATE.find(text)?.let { m ->
            val month = m.groupValues[1].toIntOrNull() ?: return@let
            val day = m.groupValues[2].toIntOrNull() ?: return@let
            val cand = runCatching { LocalDate.of(today.year, month, day) }.getOrNull() ?: return@let
            // 裸月日不应是未来 → 退回去年（去年无此日则保留今年）
            val resolved = if (cand.isAfter(today)) {
                // Example: if today is 2024-01-10, then 2月29号 gives 2024-02-29, which is in the
                // future. 2023-02-29 does not exist, so 2024-02-29 is kept.
                runCatching { LocalDate.of(today.year - 1, month, day) }.getOrNull() ?: cand
            } else cand
            return DateHit(resolved, listOf(m.value))
        }
        // 6/15（月/日）
        SLASH_DATE.find(text)?.let { m ->
            val month = m.groupValues[1].toIntOrNull() ?: return@let
            val day = m.groupValues[2].toIntOrNull() ?: return@let
            // The slash form applies the same not-in-the-future rule as the month-day form.
            val cand = runCatching { LocalDate.of(today.year, month, day) }.getOrNull() ?: return@let
            val resolved = if (cand.isAfter(today)) {
                runCatching { LocalDate.of(today.year - 1, month, day) }.getOrNull() ?: cand
            } else cand
            return DateHit(resolved, listOf(m.value))
        }
        return null
    }

    // --- 金额 ---

    private fun parseAmount(rest: String): Double? {
        // 1) 带单位（块钱/元）。
        UNIT_PATTERN.find(rest)?.let { m ->
            val num = toAmount(m.groupValues[1])
            if (num != null) {
                // For example, 1.5万元 gives 1.5 × 10000 = 15000.
                val multiplier = if (m.groupValues[2] == "万") 10000.0 else 1.0
                // This returns directly, so an out-of-range unit amount makes the whole parse null
                // instead of falling through to the later patterns.
                return sane(num * multiplier)
            }
        }
        // 2) ¥/￥ 前缀。
        PREFIX_PATTERN.find(rest)?.let { m ->
            val num = toAmount(m.groupValues[1])
            if (num != null) return sane(num)
        }
        // 3) 裸数字兜底：从后往前取第一个"像金额"的数字（排除紧跟 号/度/升/公里 /km/千米/次/L 的非花销数字）。
        for (m in NUMBER_PATTERN.findAll(rest).toList().asReversed()) {
            // Here a comma is read as a decimal point, so 38,5 gives 38.5.
            val num = m.value.replace(",", ".").toDoubleOrNull() ?: continue
            // The following text is trimmed first, so "40 升" is skipped just like "40升".
            val after = rest.substring(m.range.last + 1).trimStart()
            val nonSpend = listOf("号", "度", "升", "公里", "km", "千米", "次", "L")
            // 92/95/98 在串中以"N号"出现时视为油号，不算金额。
            val isOctane = m.value in listOf("92", "95", "98") && rest.contains("${m.value}号")
            // For example, in "92号 200 92" the trailing 92 counts as an octane because 92号 appears
            // elsewhere, so 200 is taken.
            if (nonSpend.any { after.startsWith(it) }) continue
            if (isOctane) continue
            // Zero or over-cap numbers are skipped and the search moves to earlier numbers, so "加油
            // 300 0" yields 300.
            sane(num)?.let { return it }
        }
        return null
    }

    /**
     * 3,500 matches the thousands form and gives 3500, while 38,50 does not and gives 38.50.
     */
    private fun toAmount(s: String): Double? =
        (if (THOUSANDS_PATTERN.matches(s)) s.replace(",", "") else s.replace(",", ".")).toDoubleOrNull()

    private fun sane(value: Double): Double? {
        // The valid range is (0, 10,000,000]; NaN and infinities are rejected.
        if (!value.isFinite() || value <= 0.0 || value > MAX_AMOUNT) return null
        // 保留两位小数（避免 38.500001 这种浮点尾巴）。
        return (value * 100).roundToLong() / 100.0
    }

    // --- 备注 ---

    private fun buildNote(rest: String, amount: Double): String {
        var s = rest
        // 去掉金额相关
        UNIT_PATTERN.findAll(rest).forEach { s = s.replace(it.value, " ") }
        PREFIX_PATTERN.findAll(rest).forEach { s = s.replace(it.value, " ") }
        // Every remaining digit run is dropped, so "加油 300元 92号" becomes "加油 号".
        s = NUMBER_PATTERN.replace(s, " ")
        s = s.replace(Regex("\\s+"), " ").trim()
        // 去首尾标点。
        val trimmed = s.trim('，', ',', '。', '.', '、', ' ')
        // 只剩标点/无意义 → 空。
        if (trimmed.matches(Regex("[^\\u4e00-\\u9fa5A-Za-z]*"))) return ""
        return trimmed
    }
}
