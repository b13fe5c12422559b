package com.garvibex.app.journal

/**
 * 一份可用的数据源。
 */
data class JournalSource(
    val id: String,
    val label: String,
    val carKey: String,
    val updatedAt: Long,
    val size: Long,
    val data: JournalData,
    val kind: Kind
) {
    /** 来源类型。 */
    enum class Kind {
        /** 主数据 journal.json */
        MAIN,

        /** 备份快照 */
        BACKUP,

        /** 历史版本归档 journal-YYYYMMDD.json */
        SNAPSHOT,

        /** 旧版数据 */
        LEGACY,

        /** 临时来源 */
        TEMP
    }
}
