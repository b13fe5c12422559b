/*
 * Turns one theme JSON object into an immutable VehicleTheme by flattening the nested "resource"
 * object and its "affiliatedResource" array into nullable fields. fromJson reads the affiliated
 * entries, collects tags, maps certain ids and names to fixed display text, and then builds the
 * value while keeping the source object in rawData. Blank strings become null, so callers can test
 * for absence with null checks alone.
 */
package com.garvibex.app

import org.json.JSONObject

/**
 * 车联网主题信息（从 JSON 解析）
 */
data class VehicleTheme(
    val themeId: String,
    val themeCode: String,
    val name: String,
    val description: String,
    val tags: List<String> = emptyList(),
    val isDefault: Boolean = false,
    // 资源信息
    val resourceBg: String? = null,       // 背景资源
    val resourcePkg: String? = null,      // 资源包
    val resourcePkgName: String? = null,  // 资源包文件名
    val fileSize: Long? = null,           // 文件大小
    val fileMd5: String? = null,          // MD5
    // 附属资源
    val homePreview: String? = null,      // 首页预览图
    val homeThumbnail: String? = null,    // 首页缩略图
    val widgetPreview: String? = null,    // 组件预览图
    val widgetThumbnail: String? = null,  // 组件缩略图
    // 完整原始 JSON
    val rawData: JSONObject? = null
) {
    companion object {
        /** 从 JSON 解析单个 theme */
        fun fromJson(json: JSONObject): VehicleTheme {
            // optJSONObject gives null when "resource" is missing or is not an object, so every
            // resource-derived field below then falls back to null.
            val resource = json.optJSONObject("resource")
            val affiliated = resource?.optJSONArray("affiliatedResource")

            var homePreview: String? = null
            var homeThumbnail: String? = null
            var widgetPreview: String? = null
            var widgetThumbnail: String? = null

            if (affiliated != null) {
                for (i in 0 until affiliated.length()) {
                    // Entries that are not objects are skipped.
                    val item = affiliated.optJSONObject(i) ?: continue
                    val name = item.optString("name")
                    // Entries are matched by a substring of their name. The home check runs first,
                    // so a name containing both markers fills only the home fields. A later
                    // matching entry overwrites earlier values, so the last match of each kind
                    // wins.
                    when {
                        name.contains("首页") -> {
                            homePreview = item.optString("preview").takeIf { it.isNotBlank() }
                            homeThumbnail = item.optString("thumbnail").takeIf { it.isNotBlank() }
                        }
                        name.contains("组件") -> {
                            widgetPreview = item.optString("preview").takeIf { it.isNotBlank() }
                            widgetThumbnail = item.optString("thumbnail").takeIf { it.isNotBlank() }
                        }
                    }
                }
            }

            // 解析标签列表
            val tagsArray = json.optJSONArray("tags")
            val tags = mutableListOf<String>()
            if (tagsArray != null) {
                for (i in 0 until tagsArray.length()) {
                    val t = tagsArray.optString(i)
                    // optString returns "" for missing values, so those are dropped along with
                    // blank tags. Array order is kept and duplicates are not removed.
                    if (t.isNotBlank()) tags.add(t)
                }
            }

            // 名称映射：themeId=4、默认主题 或 原厂天幕 显示为"层峦叠嶂"；themeId=7 或 雾川雪镜 显示为"雾川雪境"
            val rawId = json.optString("themeId")
            val rawName = json.optString("name")
            // Example: id "5" named "原厂天幕" gets the first fixed name. Id "7" named "默认主题" also
            // gets the first one, because that branch is checked first.
            val displayName = when {
                rawId == "4" || rawName == "默认主题" || rawName == "原厂天幕" -> "层峦叠嶂"
                rawId == "7" || rawName == "雾川雪镜" -> "雾川雪境"
                else -> rawName
            }

            // Only the id decides this flag; a theme named "雾川雪镜" with another id is not marked
            // default.
            val isDefault = rawId == "7"
            // Unlike the name mapping, "原厂天幕" keeps its JSON description here.
            val displayDesc = if (rawId == "4" || rawName == "默认主题") {
                "车模型 3D 原厂天空盒背景"
            } else {
                json.optString("description")
            }

            // fileSize is null when the key is absent or JSON null; any other value is read with
            // optLong.
            return VehicleTheme(
                themeId = rawId,
                themeCode = json.optString("themeCode"),
                name = displayName,
                description = displayDesc,
                tags = tags,
                isDefault = isDefault,
                resourceBg = resource?.optString("resourceBg")?.takeIf { it.isNotBlank() },
                resourcePkg = resource?.optString("resourcePkg")?.takeIf { it.isNotBlank() },
                resourcePkgName = resource?.optString("resourcePkgName")?.takeIf { it.isNotBlank() },
                fileSize = resource?.let { res -> if (res.has("fileSize") && !res.isNull("fileSize")) res.optLong("fileSize") else null },
                fileMd5 = resource?.optString("fileMd5")?.takeIf { it.isNotBlank() },
                homePreview = homePreview,
                homeThumbnail = homeThumbnail,
                widgetPreview = widgetPreview,
                widgetThumbnail = widgetThumbnail,
                rawData = json
            )
        }
    }
}
