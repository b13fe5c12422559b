/*
 * Holds a cached snapshot of the weekly energy rank and the energy composition and converts it to
 * and from JSON. The two sections are independent and either may be null. merge combines a new
 * snapshot with an older one section by section. fromJson reads what toJson writes: it drops
 * malformed entries and gives null only when neither section is present.
 */
package com.garvibex.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class WeeklyEnergyData(
    val rank: WeeklyEnergyRank? = null,
    val composition: EnergyComposition? = null,
    val capturedAt: Long = 0L,
) {
    /**
     * rankPercent alone does not count, because WeeklyEnergyRank.hasAny checks only averageEc and
     * weeks.
     */
    val hasAny: Boolean
        get() = rank?.hasAny == true || composition?.hasAny == true

    /**
     * Each non-null section of other replaces this one's, and a null section keeps the existing
     * one. For example, this snapshot has rank and composition at 100 and other has only
     * composition at 200: the result keeps this rank, takes other's composition and gets
     * capturedAt 200.
     */
    fun merge(other: WeeklyEnergyData): WeeklyEnergyData = WeeklyEnergyData(
        rank = other.rank ?: rank,
        composition = other.composition ?: composition,
        capturedAt = maxOf(capturedAt, other.capturedAt),
    )

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // capturedAt is always written, but each section is written only when it is non-null, so
        // fromJson sees a missing key as a null section.
        val energy = JSONObject().put("capturedAt", capturedAt)
        rank?.let { current ->
            energy.put("rank", JSONObject().also { item ->
                current.averageEc?.let { item.put("averageEc", it) }
                // Null averageEc and rankPercent are left out rather than written as JSON null, so
                // fromJson reads them back as null.
                current.rankPercent?.let { item.put("rankPercent", it) }
                // A null weekEnd is written as "", which fromJson turns back into null through its
                // isNotBlank check.
                item.put("weeks", JSONArray().also { weeks ->
                    current.weeks.forEach { point ->
                        weeks.put(
                            JSONObject()
                                .put("weekStart", point.weekStart)
                                .put("weekEnd", point.weekEnd ?: "")
                                .put("ec", point.hundredKmEc),
                        )
                    }
                })
            })
        }
        // Composition is stored as a plain array of label and kwh objects, without a wrapper
        // object.
        composition?.let { current ->
            energy.put("composition", JSONArray().also { slices ->
                current.slices.forEach { slice ->
                    slices.put(JSONObject().put("label", slice.label).put("kwh", slice.kwh))
                }
            })
        }
        return energy
    }

    companion object {
        fun fromJson(raw: JSONObject): WeeklyEnergyData? {
            val rawRank = raw.optJSONObject("rank")
            // averageEc goes through toString, so both a JSON number and a numeric string are
            // accepted.
            val rank = rawRank?.let {
                WeeklyEnergyRank(
                    averageEc = it.opt("averageEc")?.toString()?.toDoubleOrNull(),
                    rankPercent = it.optString("rankPercent").takeIf(String::isNotBlank),
                    weeks = it.optJSONArray("weeks")?.let { array ->
                        (0 until array.length()).mapNotNull { index ->
                            array.optJSONObject(index)?.let { item ->
                                val ec = item.opt("ec")?.toString()?.toDoubleOrNull()
                                // Week entries without a numeric ec are dropped rather than
                                // failing the whole read.
                                if (ec != null) {
                                    WeeklyEnergyPoint(
                                        weekStart = item.optString("weekStart"),
                                        weekEnd = item.optString("weekEnd").takeIf(String::isNotBlank),
                                        hundredKmEc = ec,
                                    )
                                } else {
                                    null
                                }
                            }
                        }
                    }.orEmpty(),
                )
            }
            // A slice needs both a non-blank label and a numeric kwh. An empty or fully invalid
            // array still gives a non-null composition with no slices.
            val composition = raw.optJSONArray("composition")?.let { array ->
                EnergyComposition(
                    (0 until array.length()).mapNotNull { index ->
                        array.optJSONObject(index)?.let { item ->
                            val label = item.optString("label").takeIf(String::isNotBlank)
                            val kwh = item.opt("kwh")?.toString()?.toDoubleOrNull()
                            if (label != null && kwh != null) EnergySlice(label, kwh) else null
                        }
                    },
                )
            }
            // Null comes only when both keys are missing or of the wrong JSON type, and a rank
            // object with no usable fields still counts.
            if (rank == null && composition == null) return null
            return WeeklyEnergyData(
                rank = rank,
                composition = composition,
                capturedAt = raw.optLong("capturedAt", 0L),
            )
        }
    }
}
