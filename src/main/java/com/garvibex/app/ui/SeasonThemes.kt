/*
 * Builds a fixed catalog of SeasonTheme values. There are twenty built-in day themes plus a custom
 * day slot, and twenty built-in night themes plus a custom night slot. Each entry pairs light back
 * colors, dark blob colors, an accent, a gradient end and four scene colors with a SceneKind.
 * Every entry is built through the private SeasonTheme factory, which fills in defaults and
 * forwards to the real constructor. The entries are gathered into DAY and NIGHT_ALL, and those are
 * joined into ALL; byId rewrites legacy ids and then resolves a stored id string against ALL,
 * falling back to MIST_HILLS. Object properties initialize top to bottom, so each list has to stay
 * below every theme it names, and ALL has to stay below both lists.
 */
package com.garvibex.app.ui

import androidx.compose.ui.graphics.Color

/**
 * 主题目录：日间 20 套 + 自定义（[CUSTOM_DAY]），夜间 20 套 + 自定义（[CUSTOM_NIGHT]），
 * 以及旧版主题 id 的迁移。
 */
object SeasonThemes {

    /**
     * Passes the Long to Compose's Color(Long), which reads it as 0xAARRGGBB, so each literal in
     * this catalog spells the alpha byte first. Writing a six-digit literal without the leading FF
     * would give a fully transparent color.
     */
    private fun c(argb: Long) = Color(argb)

    /** 目录里的字段名对应到 [SeasonTheme]：背景色为浅色渐变，暗色块为深色渐变，渐变尾色为深色模式强调色。 */
    private fun SeasonTheme(
        id: String, title: String, subTitle: String, backColors: List<Color>, blobColors: List<Color>,
        accent: Color, gradientEnd: Color, scene: SceneKind, night: Boolean = false,
        sceneFar: Color = Color.Transparent, sceneNear: Color = Color.Transparent,
        sceneGlow: Color = Color.Transparent, sceneBase: Color = Color.Transparent,
        scrimAlpha: Float = 0.16f, @Suppress("UNUSED_PARAMETER") cardAlpha: Float = 1f, custom: Boolean = false,
    ) = SeasonTheme(id, title, subTitle, backColors, blobColors, accent, gradientEnd, scene, night, night,
        sceneFar, sceneNear, sceneGlow, sceneBase, scrimAlpha, custom = custom)

    /**
     * This is the fallback theme: byId returns it for any id found neither in LEGACY_IDS nor in
     * ALL, so isNightTheme reports false for such ids. Like every day entry, it leaves night,
     * scrimAlpha and custom at the factory defaults (false, 0.16 and false).
     */
    val MIST_HILLS = SeasonTheme(
        id = "mist",
        title = "晨雾青山",
        subTitle = "淡青 · 山雾",
        backColors = listOf(c(0xFFE4EFE9), c(0xFFF0F7F3), c(0xFFFAFCFA)),
        blobColors = listOf(c(0xFF11251A), c(0xFF0D1410), c(0xFF0B0E0C)),
        accent = c(0xFF2F8F6B),
        gradientEnd = c(0xFF4FBE93),
        scene = SceneKind.MIST_HILLS,
        sceneFar = c(0xFF7FA894),
        sceneNear = c(0xFFA9C4B3),
        sceneGlow = c(0xFFFFE9B8),
        sceneBase = c(0xFF4E6E60),
    )

    /**
     * LEGACY_IDS points both "summer" and "video_summer" here through CLEAR_SKY.id, so changing
     * the "sky" string keeps those migrations pointing at this entry.
     */
    val CLEAR_SKY = SeasonTheme(
        id = "sky",
        title = "晴空云絮",
        subTitle = "浅蓝 · 云团",
        backColors = listOf(c(0xFFD6E9FA), c(0xFFE9F3FD), c(0xFFFAFCFF)),
        blobColors = listOf(c(0xFF0E2030), c(0xFF0C141C), c(0xFF0B0E11)),
        accent = c(0xFF2C7BE5),
        gradientEnd = c(0xFF5AA0F5),
        scene = SceneKind.CLEAR_SKY,
        sceneFar = c(0xFF9CC4E8),
        sceneNear = c(0xFFC7DDF2),
        sceneGlow = c(0xFFFFF3C4),
        sceneBase = c(0xFF7A93AB),
    )

    /**
     * "spring" and "video_spring" migrate here. Its scene is SceneKind.BLOSSOM, which shows that
     * constant names and scene names need not match; only the id string takes part in lookups.
     */
    val SAKURA = SeasonTheme(
        id = "sakura",
        title = "春樱漫野",
        subTitle = "暖粉 · 花枝",
        backColors = listOf(c(0xFFFBE4EA), c(0xFFFDF0F4), c(0xFFFFF9FB)),
        blobColors = listOf(c(0xFF2A1620), c(0xFF170E13), c(0xFF0D080A)),
        accent = c(0xFFE0658A),
        gradientEnd = c(0xFFF58AA8),
        scene = SceneKind.BLOSSOM,
        sceneFar = c(0xFFF3B9C9),
        sceneNear = c(0xFFF8D5DF),
        sceneGlow = c(0xFFFFB3C8),
        sceneBase = c(0xFF8A5E6C),
    )

    /**
     * "video_autumn" resolves here through AUTUMN.id. The scene kind is AUTUMN_WOODS.
     */
    val AUTUMN = SeasonTheme(
        id = "autumn",
        title = "秋色森林",
        subTitle = "暖橙 · 层林",
        backColors = listOf(c(0xFFFAE7CF), c(0xFFFCF2E4), c(0xFFFDF9F3)),
        blobColors = listOf(c(0xFF2A1E11), c(0xFF16110C), c(0xFF0D0B09)),
        accent = c(0xFFCE6E28),
        gradientEnd = c(0xFFF0924A),
        scene = SceneKind.AUTUMN_WOODS,
        sceneFar = c(0xFFE8B071),
        sceneNear = c(0xFFD98F4C),
        sceneGlow = c(0xFFFFD9A0),
        sceneBase = c(0xFF8A5A31),
    )

    /**
     * "video_winter" resolves here. SNOW_FIELD is a different SceneKind from the SNOW_FALL used by
     * the night entry further down.
     */
    val WINTER = SeasonTheme(
        id = "winter",
        title = "雪霁初晴",
        subTitle = "冷白 · 雪坡",
        backColors = listOf(c(0xFFE3E8F0), c(0xFFEFF2F7), c(0xFFFAFBFD)),
        blobColors = listOf(c(0xFF1A222E), c(0xFF12161D), c(0xFF0C0E11)),
        accent = c(0xFF52779F),
        gradientEnd = c(0xFF8AAFCB),
        scene = SceneKind.SNOW_FIELD,
        sceneFar = c(0xFFC6D3E2),
        sceneNear = c(0xFFDCE5EF),
        sceneGlow = c(0xFFFFF6D8),
        sceneBase = c(0xFF8798AB),
    )

    /**
     * Like the other day entries, backColors lists three stops running from the tinted one to the
     * palest, and blobColors lists three dark stops. This pairing follows the factory's note that
     * the back colors form the light gradient and the blobs form the dark one.
     */
    val SEASIDE = SeasonTheme(
        id = "seaside",
        title = "海岸微光",
        subTitle = "青白 · 海面",
        backColors = listOf(c(0xFFDCF0F5), c(0xFFEAF6FA), c(0xFFF9FDFE)),
        blobColors = listOf(c(0xFF0B1F26), c(0xFF071318), c(0xFF04090B)),
        accent = c(0xFF1F8FA8),
        gradientEnd = c(0xFF4FBBD0),
        scene = SceneKind.SEASIDE,
        sceneFar = c(0xFF8CCBDA),
        sceneNear = c(0xFFB9E1EA),
        sceneGlow = c(0xFFFFE7B0),
        sceneBase = c(0xFF5E8B97),
    )

    /**
     * The id is "wheat", not the constant name. byId compares ids with exact, case-sensitive
     * string equality, so "wheat_field" falls back to MIST_HILLS.
     */
    val WHEAT_FIELD = SeasonTheme(
        id = "wheat",
        title = "麦浪金黄",
        subTitle = "暖黄 · 麦田",
        backColors = listOf(c(0xFFFBEBCB), c(0xFFFCF3E1), c(0xFFFEFBF5)),
        blobColors = listOf(c(0xFF2A2011), c(0xFF17120B), c(0xFF0C0A06)),
        accent = c(0xFFC08A2E),
        gradientEnd = c(0xFFE5AE55),
        scene = SceneKind.WHEAT_FIELD,
        sceneFar = c(0xFFE7C179),
        sceneNear = c(0xFFD9A64F),
        sceneGlow = c(0xFFFFD98C),
        sceneBase = c(0xFF9A7333),
    )

    /**
     * The id "lake" is also a prefix of the night id "lakestars". Because byId uses whole-string
     * equality, the two never collide.
     */
    val LAKE_MIRROR = SeasonTheme(
        id = "lake",
        title = "湖光倒影",
        subTitle = "淡青 · 湖面",
        backColors = listOf(c(0xFFDFEEF3), c(0xFFECF5F8), c(0xFFFAFCFD)),
        blobColors = listOf(c(0xFF0C1E24), c(0xFF081318), c(0xFF05090B)),
        accent = c(0xFF2E8FA6),
        gradientEnd = c(0xFF52B9D0),
        scene = SceneKind.LAKE_MIRROR,
        sceneFar = c(0xFFA9C9D4),
        sceneNear = c(0xFFC6E0E8),
        sceneGlow = c(0xFFFFF2CE),
        sceneBase = c(0xFF6E93A0),
    )

    /**
     * Uses scene BAMBOO_GROVE with the default day scrim of 0.16.
     */
    val BAMBOO = SeasonTheme(
        id = "bamboo",
        title = "竹影清风",
        subTitle = "竹绿 · 疏影",
        backColors = listOf(c(0xFFE4F0DE), c(0xFFF0F8EC), c(0xFFFAFDF8)),
        blobColors = listOf(c(0xFF13241A), c(0xFF0D1710), c(0xFF080D0A)),
        accent = c(0xFF4A8B4E),
        gradientEnd = c(0xFF6FBE72),
        scene = SceneKind.BAMBOO_GROVE,
        sceneFar = c(0xFF92B98A),
        sceneNear = c(0xFFB4D3AC),
        sceneGlow = c(0xFFF2FBDA),
        sceneBase = c(0xFF4C6E4A),
    )

    /**
     * The id is "dune" rather than "desert", so a lookup of "desert" lands on MIST_HILLS.
     */
    val DESERT = SeasonTheme(
        id = "dune",
        title = "沙丘暖阳",
        subTitle = "暖沙 · 丘脊",
        backColors = listOf(c(0xFFFBE3D2), c(0xFFFCEDE2), c(0xFFFDF8F2)),
        blobColors = listOf(c(0xFF2B1D12), c(0xFF18110B), c(0xFF0D0906)),
        accent = c(0xFFC97A3C),
        gradientEnd = c(0xFFEAA05F),
        scene = SceneKind.DESERT_DUNE,
        sceneFar = c(0xFFE8B183),
        sceneNear = c(0xFFF0C9A5),
        sceneGlow = c(0xFFFFDCA8),
        sceneBase = c(0xFFA16C42),
    )

    /**
     * This is the first of ten day entries, running through SUNRISE, whose subtitle is labelled
     * 动态. They sit after the ten other built-in day entries in DAY. The id "cloudflow" differs
     * from the constant name.
     */
    val CLOUD_DRIFT = SeasonTheme(
        id = "cloudflow",
        title = "流云漫步", subTitle = "动态 · 云漂移",
        backColors = listOf(c(0xFFDFEEFA), c(0xFFEDF5FD), c(0xFFFBFDFF)),
        blobColors = listOf(c(0xFF0D1B2A), c(0xFF0A121B), c(0xFF080C10)),
        accent = c(0xFF3D7FD6),
        gradientEnd = c(0xFF63A2EE),
        scene = SceneKind.CLOUD_DRIFT,
        sceneFar = c(0xFFB7D3EA),
        sceneNear = c(0xFFD6E7F6),
        sceneGlow = c(0xFFFFF0C9),
        sceneBase = c(0xFF8AA2B8),
    )

    /**
     * Shares a pink palette with SAKURA but has its own id "petalfall" and scene kind PETAL_FALL,
     * so the two stay separate catalog entries.
     */
    val PETAL_FALL = SeasonTheme(
        id = "petalfall",
        title = "落英缤纷", subTitle = "动态 · 花瓣",
        backColors = listOf(c(0xFFFCE9EF), c(0xFFFDF2F6), c(0xFFFFFAFC)),
        blobColors = listOf(c(0xFF2A1520), c(0xFF170C12), c(0xFF0C070A)),
        accent = c(0xFFD9608A),
        gradientEnd = c(0xFFF08CB0),
        scene = SceneKind.PETAL_FALL,
        sceneFar = c(0xFFF5C4D3),
        sceneNear = c(0xFFFADCE5),
        sceneGlow = c(0xFFFFAEC6),
        sceneBase = c(0xFF96687A),
    )

    /**
     * Scene kind SUN_DUST, id "sundust"; the remaining fields follow the same day layout.
     */
    val SUN_DUST = SeasonTheme(
        id = "sundust",
        title = "暖阳微尘", subTitle = "动态 · 浮尘",
        backColors = listOf(c(0xFFFBEFDC), c(0xFFFDF6EA), c(0xFFFFFCF6)),
        blobColors = listOf(c(0xFF2A2113), c(0xFF17120B), c(0xFF0C0906)),
        accent = c(0xFFC4842F),
        gradientEnd = c(0xFFE8A64F),
        scene = SceneKind.SUN_DUST,
        sceneFar = c(0xFFE7C89B),
        sceneNear = c(0xFFF3E2C7),
        sceneGlow = c(0xFFFFD08A),
        sceneBase = c(0xFF9C7B4E),
    )

    /**
     * The id "rain" is distinct from the night entry's "nightrain", so each resolves to its own
     * theme.
     */
    val LIGHT_RAIN = SeasonTheme(
        id = "rain",
        title = "细雨轻落", subTitle = "动态 · 细雨",
        backColors = listOf(c(0xFFE1E9EF), c(0xFFEDF2F6), c(0xFFF9FBFC)),
        blobColors = listOf(c(0xFF16202A), c(0xFF0E151C), c(0xFF090D11)),
        accent = c(0xFF4A7A93),
        gradientEnd = c(0xFF6FA3BC),
        scene = SceneKind.LIGHT_RAIN,
        sceneFar = c(0xFFAEC3CF),
        sceneNear = c(0xFFC9D8E1),
        sceneGlow = c(0xFFFFF4D2),
        sceneBase = c(0xFF71879A),
    )

    /**
     * The id "ripple" does not clash with the night "moonripple", because lookups use whole-string
     * equality.
     */
    val RIPPLING_LAKE = SeasonTheme(
        id = "ripple",
        title = "涟漪湖面", subTitle = "动态 · 涟漪",
        backColors = listOf(c(0xFFDCEEF6), c(0xFFEAF4FA), c(0xFFF9FCFE)),
        blobColors = listOf(c(0xFF0A1C26), c(0xFF071219), c(0xFF04080B)),
        accent = c(0xFF2C89A8),
        gradientEnd = c(0xFF4FB4D0),
        scene = SceneKind.RIPPLING_LAKE,
        sceneFar = c(0xFF9FC6D6),
        sceneNear = c(0xFFC2E0EA),
        sceneGlow = c(0xFFFFF3D0),
        sceneBase = c(0xFF6B8FA0),
    )

    /**
     * Scene kind BIRDS_FLY; the constant and id are both the shorter "birds" form.
     */
    val BIRDS = SeasonTheme(
        id = "birds",
        title = "飞鸟掠空", subTitle = "动态 · 飞鸟",
        backColors = listOf(c(0xFFDCEAFA), c(0xFFEBF3FC), c(0xFFFAFCFF)),
        blobColors = listOf(c(0xFF0C1A2A), c(0xFF08111B), c(0xFF05080D)),
        accent = c(0xFF3F7FC0),
        gradientEnd = c(0xFF66A6E0),
        scene = SceneKind.BIRDS_FLY,
        sceneFar = c(0xFFAEC9E4),
        sceneNear = c(0xFFCFDFF2),
        sceneGlow = c(0xFFFFF0C6),
        sceneBase = c(0xFF7E93AD),
    )

    /**
     * Scene kind DANDELION with the default day scrim of 0.16.
     */
    val DANDELION = SeasonTheme(
        id = "dandelion",
        title = "蒲公英舞", subTitle = "动态 · 飞絮",
        backColors = listOf(c(0xFFEDF5E6), c(0xFFF5FAF0), c(0xFFFCFEFA)),
        blobColors = listOf(c(0xFF16220F), c(0xFF0E160A), c(0xFF080C06)),
        accent = c(0xFF74A34A),
        gradientEnd = c(0xFF9CC96E),
        scene = SceneKind.DANDELION,
        sceneFar = c(0xFFC3D9AC),
        sceneNear = c(0xFFDEEBCE),
        sceneGlow = c(0xFFFFFBDA),
        sceneBase = c(0xFF83986B),
    )

    /**
     * Both "mistflow" and the fallback's "mist" exist; exact matching keeps MIST_FLOW from ever
     * being hit by a "mist" lookup.
     */
    val MIST_FLOW = SeasonTheme(
        id = "mistflow",
        title = "晨雾流动", subTitle = "动态 · 雾流",
        backColors = listOf(c(0xFFE6EEF0), c(0xFFF1F6F7), c(0xFFFBFCFD)),
        blobColors = listOf(c(0xFF101B1E), c(0xFF0A1214), c(0xFF060A0B)),
        accent = c(0xFF5C8A93),
        gradientEnd = c(0xFF85B3BB),
        scene = SceneKind.MIST_FLOW,
        sceneFar = c(0xFFB7C9CD),
        sceneNear = c(0xFFD6E3E6),
        sceneGlow = c(0xFFFFF6DC),
        sceneBase = c(0xFF7C9296),
    )

    /**
     * Scene kind TREE_SHADOW, id "treeshadow".
     */
    val TREE_SHADOW = SeasonTheme(
        id = "treeshadow",
        title = "树影斑驳",
        subTitle = "动态 · 光斑",
        backColors = listOf(c(0xFFF4F0DE), c(0xFFFAF7EC), c(0xFFFEFDF8)),
        blobColors = listOf(c(0xFF221D10), c(0xFF14110A), c(0xFF0B0906)),
        accent = c(0xFF9A8B3E),
        gradientEnd = c(0xFFC0B25C),
        scene = SceneKind.TREE_SHADOW,
        sceneFar = c(0xFFCFC58F),
        sceneNear = c(0xFFE5DEBB),
        sceneGlow = c(0xFFFFF3BE),
        sceneBase = c(0xFF7A7343),
    )

    /**
     * This is the last built-in day entry; in DAY it is followed only by CUSTOM_DAY.
     */
    val SUNRISE = SeasonTheme(
        id = "sunrise",
        title = "云海日出", subTitle = "动态 · 日出",
        backColors = listOf(c(0xFFFBE3D0), c(0xFFFDF0E2), c(0xFFFFF9F2)),
        blobColors = listOf(c(0xFF2A1812), c(0xFF1A0E0A), c(0xFF0C0605)),
        accent = c(0xFFD2733A),
        gradientEnd = c(0xFFF0985D),
        scene = SceneKind.SUNRISE_GLOW,
        sceneFar = c(0xFFE8A87E),
        sceneNear = c(0xFFF5C9A8),
        sceneGlow = c(0xFFFFD98A),
        sceneBase = c(0xFFA9704D),
    )

    // ---- 夜晚主题 ----

    val STARRY = SeasonTheme(
        id = "stars",
        title = "浩瀚星空", subTitle = "深空 · 星点",
        night = true,
        backColors = listOf(c(0xFF0B1226), c(0xFF070C18), c(0xFF04060C)),
        blobColors = listOf(c(0xFF070C1A), c(0xFF04070F), c(0xFF020408)),
        accent = c(0xFF6C8CFF), gradientEnd = c(0xFF8AA4FF),
        scene = SceneKind.STARRY,
        sceneFar = c(0xFF2A3D6B), sceneNear = c(0xFF1A2547),
        sceneGlow = c(0xFFBFD0FF), sceneBase = c(0xFF05070E),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /**
     * As with every night entry, night = true is forwarded by the factory into two consecutive
     * constructor slots. The scrimAlpha of 0.12 sits below the 0.16 day default.
     */
    val CITY_NIGHT = SeasonTheme(
        id = "city",
        title = "城市天际", subTitle = "暖灯 · 天际线",
        night = true,
        backColors = listOf(c(0xFF171A2B), c(0xFF0E1019), c(0xFF07080C)),
        blobColors = listOf(c(0xFF11131F), c(0xFF0A0B12), c(0xFF050609)),
        accent = c(0xFFC98A45), gradientEnd = c(0xFFE8AC63),
        scene = SceneKind.CITY_NIGHT,
        sceneFar = c(0xFF2A2C46), sceneNear = c(0xFF1A1C2E),
        sceneGlow = c(0xFFFFC977), sceneBase = c(0xFF080A12),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /**
     * The id "moon" is exact; MOON_RIPPLE uses "moonripple", and neither matches the other.
     */
    val MOON_VALLEY = SeasonTheme(
        id = "moon",
        title = "月色山谷", subTitle = "冷月 · 山谷",
        night = true,
        backColors = listOf(c(0xFF101A2E), c(0xFF0A111F), c(0xFF05080E)),
        blobColors = listOf(c(0xFF0C1424), c(0xFF070C17), c(0xFF04060A)),
        accent = c(0xFF7E9BD0), gradientEnd = c(0xFFA6BEEA),
        scene = SceneKind.MOON_VALLEY,
        sceneFar = c(0xFF233650), sceneNear = c(0xFF16243A),
        sceneGlow = c(0xFFDCE6FF), sceneBase = c(0xFF060A12),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /**
     * Scene kind NIGHT_SEA with a 0.12 scrim, like most night entries.
     */
    val NIGHT_SEA = SeasonTheme(
        id = "nightsea",
        title = "深蓝夜海", subTitle = "深蓝 · 海面",
        night = true,
        backColors = listOf(c(0xFF0B1B2B), c(0xFF071320), c(0xFF040910)),
        blobColors = listOf(c(0xFF081520), c(0xFF050E17), c(0xFF03070B)),
        accent = c(0xFF4F9BC4), gradientEnd = c(0xFF77BBDD),
        scene = SceneKind.NIGHT_SEA,
        sceneFar = c(0xFF1A3A52), sceneNear = c(0xFF0E2437),
        sceneGlow = c(0xFFCFE9FA), sceneBase = c(0xFF03070C),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /**
     * Id "milky", scene MILKY_WAY.
     */
    val MILKY_WAY = SeasonTheme(
        id = "milky",
        title = "银河星带", subTitle = "紫蓝 · 银河",
        night = true,
        backColors = listOf(c(0xFF0A0F22), c(0xFF060A16), c(0xFF03050A)),
        blobColors = listOf(c(0xFF080B1A), c(0xFF04060E), c(0xFF020306)),
        accent = c(0xFF8F7BE8), gradientEnd = c(0xFFB0A0FF),
        scene = SceneKind.MILKY_WAY,
        sceneFar = c(0xFF2C2A5C), sceneNear = c(0xFF1B1B3E),
        sceneGlow = c(0xFFE6DCFF), sceneBase = c(0xFF04060D),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /**
     * Id "nighthills"; its day counterpart in spirit, MIST_HILLS, uses "mist".
     */
    val NIGHT_HILLS = SeasonTheme(
        id = "nighthills",
        title = "山影层叠", subTitle = "墨蓝 · 山脊",
        night = true,
        backColors = listOf(c(0xFF121A24), c(0xFF0B1017), c(0xFF06080C)),
        blobColors = listOf(c(0xFF0E141C), c(0xFF080B11), c(0xFF040608)),
        accent = c(0xFF5F7F97), gradientEnd = c(0xFF8AAEC6),
        scene = SceneKind.NIGHT_HILLS,
        sceneFar = c(0xFF1E2A36), sceneNear = c(0xFF141C25),
        sceneGlow = c(0xFF9FBED4), sceneBase = c(0xFF05070A),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /**
     * Scene kind PINE_NIGHT, id "pinenight".
     */
    val PINE_NIGHT = SeasonTheme(
        id = "pinenight",
        title = "松林夜雾", subTitle = "墨绿 · 松林",
        night = true,
        backColors = listOf(c(0xFF0C1620), c(0xFF070F16), c(0xFF04080C)),
        blobColors = listOf(c(0xFF091219), c(0xFF050C11), c(0xFF020508)),
        accent = c(0xFF5E8C7E), gradientEnd = c(0xFF85B7A6),
        scene = SceneKind.PINE_NIGHT,
        sceneFar = c(0xFF2E4A46), sceneNear = c(0xFF203634),
        sceneGlow = c(0xFFCFE8DC), sceneBase = c(0xFF040A0B),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /**
     * The id is "village", not "snowvillage", so only that exact string selects it.
     */
    val SNOW_VILLAGE = SeasonTheme(
        id = "village",
        title = "雪夜村落", subTitle = "暖灯 · 雪坡",
        night = true,
        backColors = listOf(c(0xFF0E1726), c(0xFF081020), c(0xFF04070E)),
        blobColors = listOf(c(0xFF0A121D), c(0xFF060C17), c(0xFF030509)),
        accent = c(0xFFC7975E), gradientEnd = c(0xFFE8B87C),
        scene = SceneKind.SNOW_VILLAGE,
        sceneFar = c(0xFF3B4F6C), sceneNear = c(0xFF26344F),
        sceneGlow = c(0xFFFFC978), sceneBase = c(0xFF05080F),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /**
     * Scene kind LIGHTHOUSE with a warm accent, unlike the cooler accents of most night entries.
     */
    val LIGHTHOUSE = SeasonTheme(
        id = "lighthouse",
        title = "孤塔灯塔", subTitle = "暖光 · 灯塔",
        night = true,
        backColors = listOf(c(0xFF0A1522), c(0xFF06101A), c(0xFF030810)),
        blobColors = listOf(c(0xFF08111B), c(0xFF040C14), c(0xFF02060A)),
        accent = c(0xFFE0A35A), gradientEnd = c(0xFFFFC77E),
        scene = SceneKind.LIGHTHOUSE,
        sceneFar = c(0xFF1D3145), sceneNear = c(0xFF12202F),
        sceneGlow = c(0xFFFFD79A), sceneBase = c(0xFF04070C),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /**
     * This is the last of the first ten night entries; the ones after it carry subtitles labelled
     * 动态.
     */
    val LAKE_STARS = SeasonTheme(
        id = "lakestars",
        title = "湖映星空", subTitle = "静水 · 星影",
        night = true,
        backColors = listOf(c(0xFF0A1224), c(0xFF060C19), c(0xFF03060C)),
        blobColors = listOf(c(0xFF070D1C), c(0xFF040811), c(0xFF020408)),
        accent = c(0xFF6E8FE8), gradientEnd = c(0xFF91AFFF),
        scene = SceneKind.LAKE_STARS,
        sceneFar = c(0xFF223258), sceneNear = c(0xFF131D36),
        sceneGlow = c(0xFFDCE6FF), sceneBase = c(0xFF03060B),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    // ---- 夜晚动态主题 ----

    val AURORA = SeasonTheme(
        id = "aurora",
        title = "极光流淌", subTitle = "动态 · 极光",
        night = true,
        backColors = listOf(c(0xFF071426), c(0xFF050E1B), c(0xFF02060C)),
        blobColors = listOf(c(0xFF05101F), c(0xFF030A14), c(0xFF010409)),
        accent = c(0xFF3FCFA0), gradientEnd = c(0xFF63E8BC),
        scene = SceneKind.AURORA,
        sceneFar = c(0xFF2E8FA8), sceneNear = c(0xFF6B5BC0),
        sceneGlow = c(0xFF4CFFC4), sceneBase = c(0xFF03080F),
        scrimAlpha = 0.1f, cardAlpha = 0.85f,
    )

    /**
     * Scene kind METEOR; like most night entries it uses scrimAlpha 0.12.
     */
    val METEOR = SeasonTheme(
        id = "meteor",
        title = "流星划过", subTitle = "动态 · 流星",
        night = true,
        backColors = listOf(c(0xFF0A1024), c(0xFF060915), c(0xFF03050A)),
        blobColors = listOf(c(0xFF080C1C), c(0xFF04060F), c(0xFF020307)),
        accent = c(0xFF7FA8FF), gradientEnd = c(0xFFA3C2FF),
        scene = SceneKind.METEOR,
        sceneFar = c(0xFF22305A), sceneNear = c(0xFF141C36),
        sceneGlow = c(0xFFE8F0FF), sceneBase = c(0xFF04060C),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /**
     * FIREFLY and NIGHT_RAIN use scrimAlpha 0.11. Only AURORA goes lower (0.1), and only
     * CUSTOM_NIGHT goes higher than the day default (0.2).
     */
    val FIREFLY = SeasonTheme(
        id = "firefly",
        title = "萤火点点", subTitle = "动态 · 萤火",
        night = true,
        backColors = listOf(c(0xFF0D1A14), c(0xFF08110D), c(0xFF040806)),
        blobColors = listOf(c(0xFF0A1510), c(0xFF060D09), c(0xFF030604)),
        accent = c(0xFF86D98A), gradientEnd = c(0xFFA8ECA8),
        scene = SceneKind.FIREFLY,
        sceneFar = c(0xFF22402C), sceneNear = c(0xFF152A1C),
        sceneGlow = c(0xFFD7FF9C), sceneBase = c(0xFF040905),
        scrimAlpha = 0.11f, cardAlpha = 0.85f,
    )

    /**
     * Scene kind NIGHT_RAIN, id "nightrain", scrim 0.11.
     */
    val NIGHT_RAIN = SeasonTheme(
        id = "nightrain",
        title = "夜雨阑珊", subTitle = "动态 · 夜雨",
        night = true,
        backColors = listOf(c(0xFF101A24), c(0xFF0A1119), c(0xFF05080C)),
        blobColors = listOf(c(0xFF0C141C), c(0xFF070C12), c(0xFF040608)),
        accent = c(0xFF6E9BC0), gradientEnd = c(0xFF93C0DE),
        scene = SceneKind.NIGHT_RAIN,
        sceneFar = c(0xFF243A4C), sceneNear = c(0xFF16242F),
        sceneGlow = c(0xFFCFE4F5), sceneBase = c(0xFF04070A),
        scrimAlpha = 0.11f, cardAlpha = 0.85f,
    )

    /**
     * The id is singular "startrail" while the constant is STAR_TRAILS; lookups must use the
     * singular form.
     */
    val STAR_TRAILS = SeasonTheme(
        id = "startrail",
        title = "星轨流转", subTitle = "动态 · 星轨",
        night = true,
        backColors = listOf(c(0xFF0B1020), c(0xFF060A16), c(0xFF03050B)),
        blobColors = listOf(c(0xFF080C19), c(0xFF04060F), c(0xFF010307)),
        accent = c(0xFF8C9BE8), gradientEnd = c(0xFFAEBBFF),
        scene = SceneKind.STAR_TRAILS,
        sceneFar = c(0xFF2A3358), sceneNear = c(0xFF171D36),
        sceneGlow = c(0xFFE6ECFF), sceneBase = c(0xFF04060D),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /**
     * Scene kind MOON_RIPPLE, id "moonripple".
     */
    val MOON_RIPPLE = SeasonTheme(
        id = "moonripple",
        title = "月影涟漪", subTitle = "动态 · 月影",
        night = true,
        backColors = listOf(c(0xFF0B1826), c(0xFF07111C), c(0xFF040A10)),
        blobColors = listOf(c(0xFF08121C), c(0xFF050D16), c(0xFF02060A)),
        accent = c(0xFF7FA8C8), gradientEnd = c(0xFFA6CBE8),
        scene = SceneKind.MOON_RIPPLE,
        sceneFar = c(0xFF1F3448), sceneNear = c(0xFF122334),
        sceneGlow = c(0xFFDCEBFA), sceneBase = c(0xFF03080D),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /**
     * The id is "traffic", not "nighttraffic".
     */
    val NIGHT_TRAFFIC = SeasonTheme(
        id = "traffic",
        title = "城市车流", subTitle = "动态 · 车流",
        night = true,
        backColors = listOf(c(0xFF151826), c(0xFF0D1019), c(0xFF07080D)),
        blobColors = listOf(c(0xFF101220), c(0xFF0A0C14), c(0xFF05060A)),
        accent = c(0xFFE08A3C), gradientEnd = c(0xFFFFA95C),
        scene = SceneKind.NIGHT_TRAFFIC,
        sceneFar = c(0xFF323759), sceneNear = c(0xFF20233A),
        sceneGlow = c(0xFFFFC167), sceneBase = c(0xFF06080E),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /**
     * Scene kind SNOW_FALL, distinct from WINTER's SNOW_FIELD.
     */
    val SNOW_FALL = SeasonTheme(
        id = "snowfall",
        title = "夜雪纷飞", subTitle = "动态 · 落雪",
        night = true,
        backColors = listOf(c(0xFF101A28), c(0xFF0A121D), c(0xFF050910)),
        blobColors = listOf(c(0xFF0C141F), c(0xFF070D16), c(0xFF03060A)),
        accent = c(0xFF7FA6C9), gradientEnd = c(0xFFA6C8E4),
        scene = SceneKind.SNOW_FALL,
        sceneFar = c(0xFF26384E), sceneNear = c(0xFF172537),
        sceneGlow = c(0xFFFFFFFF), sceneBase = c(0xFF040810),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /**
     * Scene kind CLOUD_MOON, id "cloudmoon".
     */
    val CLOUD_MOON = SeasonTheme(
        id = "cloudmoon",
        title = "云遮明月", subTitle = "动态 · 云度月",
        night = true,
        backColors = listOf(c(0xFF0C1424), c(0xFF081020), c(0xFF04080F)),
        blobColors = listOf(c(0xFF091120), c(0xFF050B18), c(0xFF02050B)),
        accent = c(0xFF9AA8D8), gradientEnd = c(0xFFBCC8F2),
        scene = SceneKind.CLOUD_MOON,
        sceneFar = c(0xFF2C3D63), sceneNear = c(0xFF1F2C50),
        sceneGlow = c(0xFFFFF2C7), sceneBase = c(0xFF03060D),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /**
     * This is the last built-in night entry; in NIGHT_ALL it is followed only by CUSTOM_NIGHT.
     */
    val NIGHT_WAVES = SeasonTheme(
        id = "nightwaves",
        title = "潮汐夜浪", subTitle = "动态 · 夜浪",
        night = true,
        backColors = listOf(c(0xFF08131F), c(0xFF050D16), c(0xFF02060B)),
        blobColors = listOf(c(0xFF06101A), c(0xFF040A11), c(0xFF010408)),
        accent = c(0xFF4E92B8), gradientEnd = c(0xFF74BCDC),
        scene = SceneKind.NIGHT_WAVES,
        sceneFar = c(0xFF24425C), sceneNear = c(0xFF16303F),
        sceneGlow = c(0xFFCFE9FA), sceneBase = c(0xFF02060A),
        scrimAlpha = 0.12f, cardAlpha = 0.85f,
    )

    /** 自定义日间占位（不画内置场景）。 */
    val CUSTOM_DAY = SeasonTheme(
        id = "custom_day",
        title = "我的壁纸",
        subTitle = "自定义 · 上传图片",
        backColors = listOf(c(0xFFE7ECE8), c(0xFFF1F5F2), c(0xFFFAFBFA)),
        blobColors = listOf(c(0xFF171B18), c(0xFF0F1211), c(0xFF080909)),
        accent = c(0xFF3F7A5E),
        gradientEnd = c(0xFF6FB28C),
        scene = SceneKind.NONE,
        custom = true,
    )

    /** 自定义夜间占位（详见 [CUSTOM_DAY]）。 */
    val CUSTOM_NIGHT = SeasonTheme(
        id = "custom_night",
        title = "我的壁纸",
        subTitle = "自定义 · 上传图片",
        night = true,
        backColors = listOf(c(0xFF15191A), c(0xFF0E1213), c(0xFF070909)),
        blobColors = listOf(c(0xFF101314), c(0xFF0A0C0D), c(0xFF050606)),
        accent = c(0xFF8FB6A4),
        gradientEnd = c(0xFFA8CFBC),
        scene = SceneKind.NONE,
        scrimAlpha = 0.2f, cardAlpha = 0.85f,
        custom = true,
    )

    /**
     * DAY reads each theme's value as it is built, so every entry it names must be declared above
     * it. It holds 20 built-ins in display order and then CUSTOM_DAY at the end, 21 entries in
     * total. A new day theme has to be added here as well as declared, or byId and BUILTIN_COUNT
     * will not see it.
     */
    val DAY: List<SeasonTheme> = listOf(
        MIST_HILLS, CLEAR_SKY, SAKURA, AUTUMN, WINTER, SEASIDE, WHEAT_FIELD,
        LAKE_MIRROR, BAMBOO, DESERT, CLOUD_DRIFT, PETAL_FALL, SUN_DUST, LIGHT_RAIN, RIPPLING_LAKE,
        BIRDS, DANDELION, MIST_FLOW, TREE_SHADOW, SUNRISE, CUSTOM_DAY,
    )

    /**
     * This list mirrors DAY for night themes: 20 built-ins and then CUSTOM_NIGHT, 21 in total. ALL
     * below is DAY followed by NIGHT_ALL, 42 entries, and BUILTIN_COUNT counts the 40 with custom
     * false. NIGHT, the default night theme, is STARRY, the first entry here.
     */
    val NIGHT_ALL: List<SeasonTheme> = listOf(
        STARRY, CITY_NIGHT, MOON_VALLEY, NIGHT_SEA, MILKY_WAY, NIGHT_HILLS, PINE_NIGHT,
        SNOW_VILLAGE, LIGHTHOUSE, LAKE_STARS, AURORA, METEOR, FIREFLY, NIGHT_RAIN, STAR_TRAILS,
        MOON_RIPPLE, NIGHT_TRAFFIC, SNOW_FALL, CLOUD_MOON, NIGHT_WAVES, CUSTOM_NIGHT,
    )

    // 全量目录（含两个自定义占位位）。用于 byId / isNightTheme；DAY/NIGHT_ALL 为其子集。
    val ALL: List<SeasonTheme> = DAY + NIGHT_ALL

    /** 内置（非自定义）主题数量。 */
    val BUILTIN_COUNT: Int = ALL.count { !it.custom }

    // 旧版 id 迁移到新主题（未知 id 兜底晨雾青山）
    private val LEGACY_IDS = mapOf(
        "spring" to SAKURA.id,
        "summer" to CLEAR_SKY.id,
        "video_spring" to SAKURA.id,
        "video_summer" to CLEAR_SKY.id,
        "video_autumn" to AUTUMN.id,
        "video_winter" to WINTER.id,
        "video_stars" to STARRY.id,
    )

    /**
     * Resolves a stored id in two steps, a legacy rewrite and then a scan of ALL, so the result is
     * never null. isNightTheme relies on this, so any unknown id counts as a day theme.
     */
    fun byId(id: String): SeasonTheme {
        // The legacy map is consulted before the catalog, so a key in LEGACY_IDS always wins over
        // a catalog entry with the same id. Ids that are not keys pass through unchanged. For
        // example, "video_stars" becomes "stars", and "aurora" stays "aurora".
        val mapped = LEGACY_IDS[id] ?: id
        // This is a linear scan in ALL order (day entries before night), and the first equal id
        // wins. For example, "stars" yields STARRY, "custom_night" yields CUSTOM_NIGHT, and
        // "spring" becomes "sakura" and yields SAKURA. An unmatched string such as "forest" yields
        // MIST_HILLS.
        return ALL.firstOrNull { it.id == mapped } ?: MIST_HILLS
    }

    /** 默认夜晚主题。 */
    val NIGHT: SeasonTheme = STARRY

    /** 该 id 对应的主题是否为夜晚主题。 */
    fun isNightTheme(id: String): Boolean = byId(id).night

    /** 返回深浅模式对应的自定义主题。 */
    fun customFor(dark: Boolean): SeasonTheme = if (dark) CUSTOM_NIGHT else CUSTOM_DAY
}
