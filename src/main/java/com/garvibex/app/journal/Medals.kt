/*
 * Builds the fixed medal catalogue and answers queries against one MedalStats at a time. Small
 * factory functions turn a threshold into a medal with a prefixed id, group and metric. Each group
 * list then passes through withTiers to assign tiers by position, is stored in GROUPS, and is
 * flattened into ALL in MedalGroup declaration order. The init block runs when Medals is first
 * accessed and checks the total count and id uniqueness, so edits to the lists must keep both
 * rules or the object fails to initialise. Queries recompute over the full list on every call.
 */
package com.garvibex.app.journal

import java.util.Locale
import kotlin.math.roundToInt

/** 千分位公里数，中文语境。 */
internal fun kmText(value: Double): String =
    String.format(Locale.CHINA, "%,d", maxOf(0.0, value).roundToInt())

// -- 成就工厂：用函数生成定义。 --

private fun day(d: Int, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "day_$d", MedalGroup.DAYS, MedalMetric.DAYS, d.toDouble(), title, desc, glyph,
)

/**
 * The id comes from the value, so km(10000) becomes "km_10000" with threshold 10000.0, compared
 * with MedalStats.km.
 */
private fun km(k: Int, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "km_$k", MedalGroup.DISTANCE, MedalMetric.DISTANCE, k.toDouble(), title, desc, glyph,
)

/**
 * The integer percent is stored as a fraction to match MedalStats.fraction: progress(25) gives
 * threshold 0.25 and id "p_25".
 */
private fun progress(p: Int, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "p_$p", MedalGroup.PROGRESS, MedalMetric.PROGRESS, p / 100.0, title, desc, glyph,
)

/**
 * City thresholds are compared with cities, the distinct city count from JournalData.cityCount.
 */
private fun city(n: Int, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "city_$n", MedalGroup.CITY, MedalMetric.CITY, n.toDouble(), title, desc, glyph,
)

/**
 * The id prefix is "prov_", not the group name; thresholds are compared with provinces.
 */
private fun province(n: Int, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "prov_$n", MedalGroup.PROVINCE, MedalMetric.PROVINCE, n.toDouble(), title, desc, glyph,
)

/**
 * This is the COST group but uses the COST_COUNT metric. The threshold counts cost entries, not
 * money spent.
 */
private fun cost(n: Int, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "cost_$n", MedalGroup.COST, MedalMetric.COST_COUNT, n.toDouble(), title, desc, glyph,
)

/**
 * Thresholds are compared with maxDailyKm, so only the single longest day counts, not a sum across
 * days.
 */
private fun daily(k: Int, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "daily_$k", MedalGroup.DAILY, MedalMetric.DAILY_KM, k.toDouble(), title, desc, glyph,
)

/** 每个记账类别一枚成就：threshold 固定 1，有该类花费即解锁。 */
private fun cat(c: CostCategory, title: String, desc: String, glyph: MedalGlyph) = Medal(
    "cat_${c.id}", MedalGroup.CATEGORY, MedalMetric.CATEGORY, 1.0, title, desc, glyph, category = c,
)

/**
 * 108 枚勋章的总表。
 */
object Medals {

    // Each list must stay in ascending threshold order, because withTiers assigns tiers by index.
    // These 16 entries split into 4 per tier.
    private val DAYS = listOf(
        day(1, "初见", "提车的第一天", MedalGlyph.SPROUT),
        day(7, "一周", "第一个星期，还在磨合", MedalGlyph.LEAF),
        day(30, "满月", "三十天，习惯成自然", MedalGlyph.CALENDAR),
        day(60, "双月", "两个月，开始有默契", MedalGlyph.CALENDAR),
        day(100, "百日", "一百天，从陌生到熟悉", MedalGlyph.SUN),
        day(180, "半年", "半年同行，风雨都见过", MedalGlyph.SUN),
        day(250, "八月", "一起走过大半年", MedalGlyph.LEAF),
        day(365, "一年", "完整走过四季", MedalGlyph.ROAD),
        day(500, "五百日", "五百天，日子有了刻度", MedalGlyph.CALENDAR),
        day(730, "两年", "两年，车也是家人", MedalGlyph.MOON),
        day(1000, "千日", "第一个一千天", MedalGlyph.STAR),
        day(1095, "三年", "三年，一起长大", MedalGlyph.MOON),
        day(1460, "四年", "四年，仍然心动", MedalGlyph.HEART),
        day(1825, "五年", "五年，值得纪念", MedalGlyph.STAR),
        day(2555, "七年", "七年了，还在开", MedalGlyph.HOURGLASS),
        day(3650, "十年", "十年长情，长期主义的奖杯", MedalGlyph.CROWN),
    )

    // 16 entries, so 4 per tier, ending in platinum for 300000 and 500000 km among the last four.
    private val DISTANCE = listOf(
        km(500, "五百公里", "第一次跑出城", MedalGlyph.FLAG),
        km(1000, "千公里", "第一段长路", MedalGlyph.ROAD),
        km(2000, "两千公里", "城市之间来去自如", MedalGlyph.ROAD),
        km(5000, "五千公里", "半个万里", MedalGlyph.FLAG),
        km(8000, "八千公里", "路已经熟得不用导航", MedalGlyph.COMPASS),
        km(10000, "万里同行", "一万公里，足够跨越山海", MedalGlyph.MOUNTAIN),
        km(20000, "两万公里", "车轮丈量生活", MedalGlyph.MOUNTAIN),
        km(30000, "三万公里", "绕了大半圈地球", MedalGlyph.CAR),
        km(50000, "五万公里", "绕地球一圈还多", MedalGlyph.GEM),
        km(80000, "八万公里", "老伙计了", MedalGlyph.CAR),
        km(100000, "十万公里", "这辆车已经写进生活", MedalGlyph.TROPHY),
        km(150000, "十五万", "值得敬重的里程", MedalGlyph.GEM),
        km(200000, "二十万", "半个地球的陪伴", MedalGlyph.GEM),
        km(250000, "二十五万", "里程表上的勋章", MedalGlyph.TROPHY),
        km(300000, "三十万", "传奇级车况", MedalGlyph.CROWN),
        km(500000, "五十万", "这是要留给孩子开的意思", MedalGlyph.CROWN),
    )

    // With 18 entries the integer cut points are 4, 9 and 13. That gives bronze 0–3, silver 4–8,
    // gold 9–12 and platinum 13–17.
    private val PROGRESS = listOf(
        progress(1, "起点", "进度条第一次动了", MedalGlyph.SPROUT),
        progress(3, "上路", "3%，先跑起来", MedalGlyph.LEAF),
        progress(5, "二十分一", "二十分之一，习惯在形成", MedalGlyph.LEAF),
        progress(8, "渐入", "8%，开始有节奏", MedalGlyph.CALENDAR),
        progress(10, "出发", "走过目标的十分之一", MedalGlyph.FLAG),
        progress(15, "六分之一", "六分之一，方向对了", MedalGlyph.ROAD),
        progress(20, "五分之一", "五分之一，稳住了", MedalGlyph.ROAD),
        progress(25, "同行", "四分之一，已经有了默契", MedalGlyph.FLAG),
        progress(30, "三成", "30%，越走越顺", MedalGlyph.COMPASS),
        progress(35, "三分之一", "三分之一，过了心理关口", MedalGlyph.COMPASS),
        progress(40, "四成", "40%，过半在望", MedalGlyph.MOUNTAIN),
        progress(50, "半程", "一半的路，一起走完了", MedalGlyph.MOUNTAIN),
        progress(60, "六成", "60%，剩下的更珍惜", MedalGlyph.HEART),
        progress(70, "七成", "70%，越来越近", MedalGlyph.HEART),
        progress(75, "笃行", "四分之三，越走越稳", MedalGlyph.TARGET),
        progress(80, "八成", "80%，只差一步", MedalGlyph.TARGET),
        progress(90, "九成", "90%，终点看得见了", MedalGlyph.STAR),
        progress(100, "长情", "目标抵达，继续相伴", MedalGlyph.CROWN),
    )

    // 16 entries, 4 per tier.
    private val CITY = listOf(
        city(1, "首旗", "第一面小红旗", MedalGlyph.FLAG),
        city(2, "两城", "开始有路线了", MedalGlyph.MAP_PIN),
        city(3, "三城", "周末有了去处", MedalGlyph.MAP_PIN),
        city(5, "五城", "五座城市走下来", MedalGlyph.MAP_PIN),
        city(8, "八城", "半个省跑遍了", MedalGlyph.ROAD),
        city(10, "十城", "足迹连成一条线", MedalGlyph.ROAD),
        city(12, "十二城", "十二座城，有故事了", MedalGlyph.COMPASS),
        city(15, "十五城", "周末不再问「去哪」", MedalGlyph.COMPASS),
        city(20, "二十城", "版图开始成形", MedalGlyph.GRID),
        city(25, "二十五城", "四分之一个省的密度", MedalGlyph.GRID),
        city(30, "三十城", "三十城，够写一本游记", MedalGlyph.CITY),
        city(35, "三十五城", "越来越像旅行家", MedalGlyph.CITY),
        city(40, "四十城", "四十座城的方向感", MedalGlyph.CITY),
        city(50, "五十城", "走过半个中国", MedalGlyph.TROPHY),
        city(70, "七十城", "地图上都是红的", MedalGlyph.TROPHY),
        city(100, "百城", "百城之约，说到做到", MedalGlyph.CROWN),
    )

    // 12 entries, 3 per tier: the cut points are 3, 6 and 9.
    private val PROVINCE = listOf(
        province(1, "一省", "第一块版图", MedalGlyph.GRID),
        province(2, "两省", "跨省了", MedalGlyph.GRID),
        province(3, "三省", "三省之地", MedalGlyph.GRID),
        province(4, "四省", "四个省的味道都尝过", MedalGlyph.COMPASS),
        province(5, "五省", "半个中国的跨度", MedalGlyph.COMPASS),
        province(6, "六省", "六省联动", MedalGlyph.MAP_PIN),
        province(8, "八省", "八省通吃", MedalGlyph.MAP_PIN),
        province(10, "十省", "十省足迹", MedalGlyph.CITY),
        province(12, "十二省", "十二省，长途常客", MedalGlyph.CITY),
        province(15, "十五省", "十五省，半个版图", MedalGlyph.TROPHY),
        province(20, "二十省", "二十省，真的在跑", MedalGlyph.TROPHY),
        province(25, "二十五省", "二十五省，走遍山河", MedalGlyph.CROWN),
    )

    // With 14 entries the cut points are 3, 7 and 10. That gives bronze 0–2, silver 3–6, gold 7–9
    // and platinum 10–13.
    private val COST = listOf(
        cost(1, "第一笔", "账本开张", MedalGlyph.RECEIPT),
        cost(3, "三笔", "三天两头记一记", MedalGlyph.RECEIPT),
        cost(5, "五笔", "记账开始顺手", MedalGlyph.COIN),
        cost(10, "十笔", "十笔之后成了习惯", MedalGlyph.COIN),
        cost(20, "二十笔", "二十笔，账目有样子了", MedalGlyph.COIN),
        cost(30, "三十笔", "一个月一笔不落", MedalGlyph.RECEIPT),
        cost(50, "五十笔", "五十笔，成本看得见", MedalGlyph.WRENCH),
        cost(80, "八十笔", "八十笔，一本细账", MedalGlyph.WRENCH),
        cost(100, "百笔", "一百笔，精算车主", MedalGlyph.TROPHY),
        cost(150, "一百五", "一百五十笔，滴水不漏", MedalGlyph.TROPHY),
        cost(200, "两百笔", "两百笔，成本专家", MedalGlyph.TROPHY),
        cost(300, "三百笔", "三百笔，账比车还老", MedalGlyph.GEM),
        cost(365, "一年不断", "365 笔，一年没断过", MedalGlyph.CALENDAR),
        cost(500, "五百笔", "五百笔，账本传家", MedalGlyph.CROWN),
    )

    // 8 entries, 2 per tier, by ascending single-day distance.
    private val DAILY = listOf(
        daily(100, "一日百里", "一天跑了一百公里", MedalGlyph.GAUGE),
        daily(200, "两百公里", "一天两百，出城了", MedalGlyph.GAUGE),
        daily(300, "三百公里", "三百公里的周末", MedalGlyph.ROAD),
        daily(400, "四百公里", "一天跨了两个省", MedalGlyph.ROAD),
        daily(500, "五百公里", "五百公里，纯纯长途", MedalGlyph.CAR),
        daily(600, "六百公里", "六百公里不停车", MedalGlyph.CAR),
        daily(800, "八百公里", "八百公里，一天的城市", MedalGlyph.BOLT),
        daily(1000, "千公里一日", "一天跑完一千公里", MedalGlyph.CROWN),
    )

    // Each category has the same threshold of 1, so tiers here follow listing order only. Charge
    // and fuel are bronze, and insurance and other are platinum. Adding a CostCategory does not
    // add a medal unless it is listed here, which also changes the total checked in init.
    private val CATEGORY = listOf(
        cat(CostCategory.CHARGE, "充电", "第一笔电费记上了", MedalGlyph.BOLT),
        cat(CostCategory.FUEL, "加油", "第一笔油费记上了", MedalGlyph.FUEL),
        cat(CostCategory.PARKING, "停车", "停车费也是成本", MedalGlyph.PARKING),
        cat(CostCategory.TOLL, "过路", "跑高速的过路费", MedalGlyph.TOLL),
        cat(CostCategory.WASH, "洗车", "洗车的钱也算清楚", MedalGlyph.DROPLET),
        cat(CostCategory.SERVICE, "保养", "保养记一笔，心里有数", MedalGlyph.WRENCH),
        cat(CostCategory.INSURANCE, "保险", "保险是大头，别忘了", MedalGlyph.SHIELD),
        cat(CostCategory.OTHER, "杂项", "不分类的花费也记账", MedalGlyph.RECEIPT),
    )

    // Key order here does not matter, because ALL walks MedalGroup.entries. A group missing from
    // this map yields an empty list in of and ALL.
    private val GROUPS: Map<MedalGroup, List<Medal>> = mapOf(
        MedalGroup.DAYS to withTiers(DAYS),
        MedalGroup.DISTANCE to withTiers(DISTANCE),
        MedalGroup.PROGRESS to withTiers(PROGRESS),
        MedalGroup.CITY to withTiers(CITY),
        MedalGroup.PROVINCE to withTiers(PROVINCE),
        MedalGroup.COST to withTiers(COST),
        MedalGroup.DAILY to withTiers(DAILY),
        MedalGroup.CATEGORY to withTiers(CATEGORY),
    )

    /**
     * 档次按各组内的相对位置划分，不照搬绝对值：
     * 组内前四分之一为铜，其次为银、金，最后四分之一为白金。
     */
    private fun withTiers(list: List<Medal>): List<Medal> = list.mapIndexed { i, m ->
        val tier = when {
            // Cut points use integer division and are checked from highest down, so the first
            // match wins. For a 14-entry list, index 10 is platinum because 14*3/4 = 10.
            i >= list.size * 3 / 4 -> MedalTier.PLATINUM
            i >= list.size / 2 -> MedalTier.GOLD
            i >= list.size / 4 -> MedalTier.SILVER
            else -> MedalTier.BRONZE
        }
        // The copy replaces only the default BRONZE tier; id, threshold and category stay as
        // built.
        m.copy(tier = tier)
    }

    /** 全部勋章，按组 + 组内顺序（档位低到高）。 */
    val ALL: List<Medal> = MedalGroup.entries.flatMap { GROUPS[it].orEmpty() }

    /**
     * 构造期自检：总数必须是 108，id 必须唯一。
     */
    init {
        // Counting the lists gives 16+16+18+16+12+14+8+8 = 108. Adding or removing any medal
        // without changing this number makes check throw during object initialisation.
        check(ALL.size == 108) { "勋章表应为 108 枚，实际 ${ALL.size}" }
        // Ids are the prefix plus the threshold, so two medals in one group with the same
        // threshold would fail here.
        check(ALL.map { it.id }.toSet().size == ALL.size) { "勋章 id 有重复" }
    }

    // Returns the tiered list in ascending order, or an empty list for a group absent from GROUPS.
    fun of(group: MedalGroup): List<Medal> = GROUPS[group].orEmpty()

    // A linear scan over ALL; an unknown id, such as one stored earlier and since removed, returns
    // null.
    fun byId(id: String): Medal? = ALL.firstOrNull { it.id == id }

    /** 当前解锁的勋章 id 集合。 */
    fun unlockedIds(stats: MedalStats): Set<String> =
        ALL.filter { it.unlocked(stats) }.map { it.id }.toSet()

    /** 某组已解锁的枚数。 */
    fun unlockedCount(group: MedalGroup, stats: MedalStats): Int =
        of(group).count { it.unlocked(stats) }

    /**
     * 尚未解锁的勋章里进度最高的一枚。
     */
    fun next(stats: MedalStats): Medal? =
        ALL.filterNot { it.unlocked(stats) }
            .mapNotNull { m -> m.ratio(stats)?.let { m to it } }
            .maxByOrNull { it.second }
            ?.first

    /** 某组里尚未解锁、进度最高的一枚。 */
    fun nextIn(group: MedalGroup, stats: MedalStats): Medal? =
        of(group).filterNot { it.unlocked(stats) }
            .mapNotNull { m -> m.ratio(stats)?.let { m to it } }
            .maxByOrNull { it.second }
            ?.first
}
