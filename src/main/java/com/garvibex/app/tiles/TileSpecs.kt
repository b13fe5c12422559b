package com.garvibex.app.tiles

/**
 * 磁贴"已开启(高亮)"的取值。
 *
 * - [TileKind.TOGGLE]:高亮 = [localOn]。
 * - 其余(触发式):仅"解锁"按钮按车辆解锁态高亮([unlockedHint] 优先,否则 [locked] 为 false 时高亮);
 *   其他触发式按钮不高亮。
 */
fun tileActive(kind: TileKind, id: String, localOn: Boolean, unlockedHint: Boolean?, locked: Boolean?): Boolean =
    when {
        kind == TileKind.TOGGLE -> localOn
        // A null locked (unknown) never highlights. An unlockedHint of false wins even when locked
        // is false.
        id == "unlock" -> unlockedHint ?: (locked == false) // 仅"解锁"按钮按车辆解锁态高亮
        else -> false
    }
