package com.garvibex.app.tiles

import androidx.annotation.DrawableRes

/**
 * 快捷磁贴的纯数据描述，供下拉面板渲染与回写。
 *
 * @param doing 提交期间显示的状态文字
 * @param done  命令成功后的完成文字；空则回落到 [title]
 * @param doneOff 关态([TileKind.TOGGLE] 命令成功)完成文字;空则回落到 [done] 再到 [title]。非开关不使用。
 * @param opening 开态([TileKind.TOGGLE] 关→开)提交期间文字;空则回落到 [doing]。非开关不使用。
 * @param closing 关态([TileKind.TOGGLE] 开→关)提交期间文字;空则回落到 [doing]。非开关不使用。
 */
data class TileSpec(
    val id: String,
    val title: String,
    @DrawableRes val iconRes: Int,
    val service: Class<out VehicleTileService>,
    val kind: TileKind,
    /** 触发(关态→开态)命令 */
    val openCommand: String,
    /** 开关专用关态命令（MOMENTARY 忽略） */
    val closeCommand: String = "",
    val doing: String = "执行中…",
    /** 开态([TileKind.TOGGLE] 关→开)提交中文字;空缺省用 [doing]。 */
    val opening: String = "",
    /** 关态([TileKind.TOGGLE] 开→关)提交中文字;空缺省用 [doing]。 */
    val closing: String = "",
    val done: String = "",
    /** 关态完成文字;空缺省用 [done]。 */
    val doneOff: String = "",
) {
    /** 按动作(开/关)取提交中文案:瞬时固定 [doing];开关开态用 [opening] / 关态用 [closing],各缺省回落 [doing]。 */
    fun doingText(turningOn: Boolean): String = when {
        // A momentary tile ignores turningOn and returns doing as is, even when it is blank.
        kind == TileKind.MOMENTARY -> doing
        turningOn -> opening.ifBlank { doing }
        else -> closing.ifBlank { doing }
    }

    /** 按动作(开/关)取完成文案:瞬时固定 [done]；开关开态 [done]、关态 [doneOff] → [done] → [title]。 */
    fun doneText(turningOn: Boolean): String = when {
        // Unlike toggles, a blank done stays blank here, with no fallback to title.
        kind == TileKind.MOMENTARY -> done
        // ifBlank also treats whitespace-only text as empty. With done and doneOff both blank,
        // either direction shows title.
        turningOn -> done.ifBlank { title }
        else -> doneOff.ifBlank { done.ifBlank { title } }
    }
}
