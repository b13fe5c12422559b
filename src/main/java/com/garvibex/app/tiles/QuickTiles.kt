/*
 * Holds the fixed list of tile definitions and keeps each tile's local state in one
 * SharedPreferences file. That state is whether the tile was added to the control center, its
 * on/off flag, the time of the last user tap and the time of the last sync, each under a key
 * prefixed by the spec id. The tile services shown take their spec from ALL by id. Reads and
 * writes go through isOn/setOn and the timestamp getters. refreshAll asks the system to put every
 * tile into listening state, and requestAdd drives the system add-tile dialog and records a
 * positive result through markAdded.
 */
package com.garvibex.app.tiles

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.TileService
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.garvibex.app.R

/**
 * 快捷开关磁贴的注册表 + 用户添加/开关辅助。
 */
object QuickTiles {

    /** 磁贴状态本地存储。 */
    private const val PREFS = "quick_tiles_state"

    /** 全部磁贴定义。 */
    val ALL: List<TileSpec> = listOf(
        TileSpec("lock", "上锁", R.drawable.ic_tile_lock, LockTileService::class.java, TileKind.MOMENTARY, "lock", "", "车辆上锁中…", done = "车辆已上锁"),
        TileSpec("unlock", "解锁", R.drawable.ic_tile_unlock, UnlockTileService::class.java, TileKind.MOMENTARY, "unlock", "", "车辆解锁中…", done = "车辆已解锁"),
        TileSpec("horn", "鸣笛寻车", R.drawable.ic_tile_horn, HornTileService::class.java, TileKind.MOMENTARY, "horn", "", "鸣笛寻车中…", done = "鸣笛寻车"),
        TileSpec("ac", "空调", R.drawable.ic_tile_ac, ClimateTileService::class.java, TileKind.TOGGLE, "acOn", "acOff", "空调调节中…", "空调开启中…", "空调关闭中…", "空调已开启", "空调已关闭"),
        TileSpec("trunk", "后备箱", R.drawable.ic_tile_trunk, TrunkTileService::class.java, TileKind.TOGGLE, "trunkOpen", "trunkClose", "后备箱调节中…", "后备箱开启中…", "后备箱关闭中…", "后备箱已开启", "后备箱已关闭"),
        TileSpec("window", "车窗", R.drawable.ic_tile_window, WindowTileService::class.java, TileKind.TOGGLE, "windowOpen", "windowClose", "车窗调节中…", "车窗调整中…", "车窗关闭中…", "车窗已半开", "车窗已全关"),
        TileSpec("batteryPreheat", "电池预热", R.drawable.ic_tile_battery_heat, BatteryHeatTileService::class.java, TileKind.MOMENTARY, "batteryPreheat", "", "电池预热中…", done = "电池预热"),
        TileSpec("sunshade", "遮阳帘", R.drawable.ic_tile_sunshade, SunshadeTileService::class.java, TileKind.TOGGLE, "sunshadeOpen", "sunshadeClose", "遮阳帘调节中…", "遮阳帘打开中…", "遮阳帘关闭中…", "遮阳帘已打开", "遮阳帘已关闭"),
    )

    /**
     * Every key is built as prefix plus spec id, so ids must stay unique in ALL or two tiles would
     * share one stored state.
     */
    private fun Context.prefs() = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 是否已记录为添加到控制中心。 */
    fun isAdded(context: Context, spec: TileSpec): Boolean = context.prefs().getBoolean("added_${spec.id}", false)

    /** 按 id 查 spec。 */
    fun byId(id: String): TileSpec? = ALL.firstOrNull { it.id == id }

    /**
     * Inside this object it is only called with true, from the requestAdd callback once the system
     * reports the tile is present.
     */
    fun markAdded(context: Context, spec: TileSpec, added: Boolean) {
        context.prefs().edit().putBoolean("added_${spec.id}", added).apply()
    }

    /**
     * Defaults to false for a tile never written, so a fresh TOGGLE tile reads as off.
     */
    fun isOn(context: Context, spec: TileSpec): Boolean = context.prefs().getBoolean("state_${spec.id}", false)

    /**
     * @param fromUser true=真实用户操作（记录操作时间），false=同步真实状态。
     */
    fun setOn(context: Context, spec: TileSpec, on: Boolean, fromUser: Boolean = true) {
        // The flag and its timestamp go into one editor, so a single apply commits them together.
        val e = context.prefs().edit().putBoolean("state_${spec.id}", on)
        // A sync write (fromUser = false) leaves state_at_ untouched, so lastActionAt keeps the
        // time of the last real tap.
        if (fromUser) e.putLong("state_at_${spec.id}", System.currentTimeMillis())
        // apply updates the in-memory prefs at once, so a following isOn sees the new value, and
        // writes to disk in the background.
        e.apply()
    }

    /**
     * Returns 0L until setOn has been called with fromUser = true for this tile.
     */
    fun lastActionAt(context: Context, spec: TileSpec): Long =
        context.prefs().getLong("state_at_${spec.id}", 0L)

    /**
     * Kept under its own sync_at_ prefix, separate from the user-tap timestamp; 0L if markSynced
     * never ran.
     */
    fun syncedAt(context: Context, spec: TileSpec): Long =
        context.prefs().getLong("sync_at_${spec.id}", 0L)

    /**
     * 记录最近一次同步时间。
     */
    fun markSynced(context: Context, spec: TileSpec) {
        // Stores wall-clock milliseconds, the same clock setOn uses, so the two timestamps can be
        // compared directly.
        context.prefs().edit()
            .putLong("sync_at_${spec.id}", System.currentTimeMillis())
            .apply()
    }

    /**
     * 通知系统立即重新拉取全部磁贴状态（走到各自 onStartListening）。
     */
    fun refreshAll(context: Context) {
        // Each spec runs in its own runCatching, so a throw for one component is swallowed and the
        // loop still reaches the rest.
        for (spec in ALL) runCatching {
            TileService.requestListeningState(context, ComponentName(context, spec.service))
        }
    }

    /**
     * 唤起系统的「添加到控制中心」对话框（API 33 以下改为提示手动添加）。结果在主线程 executor 回调：ADDED /
     * ALREADY_ADDED 都算"已在控制中心"（后者说明之前已加过，非本轮操作）。
     */
    fun requestAdd(context: Context, spec: TileSpec, onResult: ((Boolean) -> Unit)? = null) {
        // TIRAMISU is API 33, where StatusBarManager.requestAddTileService exists. Older devices
        // get manual instructions and a synchronous false result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(context, "请下拉控制中心 → 点「编辑」→ 把【${spec.title}】拖到常用区域", Toast.LENGTH_LONG).show()
            onResult?.invoke(false)
            return
        }
        try {
            // Without the service, the call reports false and shows no toast.
            val sbm = context.getSystemService(StatusBarManager::class.java) ?: run {
                onResult?.invoke(false); return
            }
            // The callback runs on the main executor, so markAdded, the Toast and onResult all run
            // on the main thread.
            sbm.requestAddTileService(
                ComponentName(context, spec.service),
                spec.title,
                Icon.createWithResource(context, spec.iconRes),
                ContextCompat.getMainExecutor(context),
            ) { result ->
                val added = result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ||
                    result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
                // 这里知道了「是否真的在控制中心」，写进 prefs。
                if (added) markAdded(context, spec, true)
                // Any result code besides the three named ones, such as an error code, falls to
                // the generic failure text.
                val msg = when (result) {
                    StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED -> "已添加【${spec.title}】到控制中心"
                    StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED -> "【${spec.title}】已在控制中心，要移除请下拉后点「编辑」拖走它"
                    StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED -> "已取消添加"
                    else -> "添加失败（系统拒绝）"
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                // Only ADDED and ALREADY_ADDED pass true; a cancel and an error both pass false.
                onResult?.invoke(added)
            }
        } catch (e: Exception) {
            // Exceptions thrown while making the request itself land here and get the same false
            // result as a refusal.
            Toast.makeText(context, "添加失败：${e.message}", Toast.LENGTH_SHORT).show()
            onResult?.invoke(false)
        }
    }
}
