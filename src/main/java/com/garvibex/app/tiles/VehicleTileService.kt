/*
 * Drives a Quick Settings tile that sends one vehicle command per click and keeps its label,
 * subtitle and active state in line with the stored toggle state and vehicle status snapshots.
 * onStartListening paints from the cached snapshot and then launches syncFromVehicle to correct
 * it. onClick runs its login, vehicle and password checks, flips toggles optimistically, runs
 * execute on the IO dispatcher, then shows a result for FLASH_MS before render falls back to the
 * default text. The busy flag, execSeq counter and flash fields are shared by the click coroutine,
 * the sync and render.
 */
package com.garvibex.app.tiles

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.garvibex.app.ConfirmAction
import com.garvibex.app.ConfirmActions
import com.garvibex.app.ConfirmGate
import com.garvibex.app.SessionStore
import com.garvibex.app.ui.AppRuntime
import com.garvibex.app.ui.ControlFailure
import com.garvibex.app.ui.ControlFix
import com.garvibex.app.ui.StatusSnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 车辆控制快捷开关 Service 的通用骨架。每个具体 Tile 只需继承并给出 [spec]。
 *
 * 开关型按车端同步来的状态显示；点击只下发指令并刷新，
 * 失败时提示原因，并按需拉起 app 的对应页面。
 */
abstract class VehicleTileService : TileService() {

    /**
     * The kind, ids, commands, texts and icon all come from here; the ids "sunshade", "window",
     * "ac", "trunk", "unlock" and "lock" get special handling below.
     */
    protected abstract val spec: TileSpec

    /**
     * Main.immediate keeps every coroutine here on the main thread, so the plain fields below need
     * no locking. SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * True from a click until execute returns; while set, clicks are ignored and status painting
     * and sync leave the tile alone.
     */
    private var busy = false
    private var flashText: String? = null
    private var flashLabel: String? = null
    /**
     * Start time of the result window; flash text counts only while now minus flashAt is below
     * FLASH_MS.
     */
    private var flashAt = 0L
    /**
     * Null until known; set by a confirmed unlock or lock, or from the vehicle's reported lock
     * state during sync.
     */
    private var unlockedHint: Boolean? = null
    /**
     * Each click takes the next value, and its coroutine re-renders after the flash window only if
     * no later click has taken a newer one.
     */
    private var execSeq = 0
    private val prefs by lazy { getSharedPreferences("quick_tiles_state", Context.MODE_PRIVATE) }

    override fun onTileAdded() {
        super.onTileAdded()
        // The per-tile key is "added_" plus spec.id, so each subclass records its own added state.
        prefs.edit().putBoolean("added_${spec.id}", true).apply()
    }

    override fun onTileRemoved() {
        super.onTileRemoved()
        prefs.edit().putBoolean("added_${spec.id}", false).apply()
    }

    override fun onStartListening() {
        super.onStartListening()
        // 先用缓存立即画出真实状态（不闪默认），再后台拉一次最新纠正
        if (!busy) applyKnownStatus()
        if (!busy) render()
        // Sync is launched even while busy, because syncFromVehicle checks busy only after its
        // suspending fetch.
        scope.launch { syncFromVehicle() }
    }

    override fun onClick() {
        super.onClick()
        if (busy) return
        val store = SessionStore(applicationContext)
        val s = store.load()
        // 未登录或会话已失效：不允许操作，直接拉起 app 去登录
        val expired = ControlFailure.isSessionExpired(applicationContext)
        // Expiry is checked first, so the tile shows the expired text even when tokens are still
        // stored.
        if (expired || (s.oldAuth == null && s.newAuth == null)) {
            render(if (expired) "登录已失效" else "请先登录", active = false)
            TileNotice.failed(applicationContext, ControlFailure.HINT_RELOGIN.message)
            openApp("relogin")
            return
        }
        if (s.selectedVin.isBlank()) {
            render("未选择车辆", active = false)
            TileNotice.failed(applicationContext, ControlFailure.HINT_NO_VEHICLE.message)
            openApp(null)
            return
        }
        // 未设置操作密码：提示一次，并打开 app 去设置
        if (store.loadOpPassword().isNullOrBlank()) {
            render("未设置密码", active = false)
            TileNotice.failed(applicationContext, ControlFailure.HINT_PIN.message)
            openApp("op_password")
            return
        }

        // turningOn：要做「开」的动作 = 开关型按目标态；动作型固定做「开」
        val turningOn = when (spec.kind) {
            // Toggles aim for the opposite of the stored state: stored on gives turningOn false,
            // and execute sends closeCommand.
            TileKind.TOGGLE -> !QuickTiles.isOn(applicationContext, spec)
            else -> true
        }
        // 勾了「快捷控制再点一次」的动作：第一次只提示，3 秒内再点一次才下发
        val command = if (turningOn) spec.openCommand else spec.closeCommand
        if (ConfirmActions.isEnabled(applicationContext, command) && !ConfirmGate.step(applicationContext, "tile_${spec.id}", command)) {
            flash(subtitle = "再点一次确认${ConfirmAction.of(command)?.title.orEmpty()}")
            render()
            return
        }
        busy = true
        flashText = null
        flashLabel = null
        val myTurn = ++execSeq
        // 开关型先乐观翻转目标态；失败时按翻转前的状态还原
        val preOptimistic = if (spec.kind == TileKind.TOGGLE) QuickTiles.isOn(applicationContext, spec) else null
        if (spec.kind == TileKind.TOGGLE) QuickTiles.setOn(applicationContext, spec, turningOn)
        // Unlock is never lit while running, and a momentary tile's label gets "中" appended to its
        // title.
        render(spec.doingText(turningOn), active = turningOn && spec.id != "unlock",
            label = if (spec.kind == TileKind.MOMENTARY) spec.title + "中" else null)
        TileNotice.running(applicationContext, spec.doingText(turningOn))
        scope.launch {
            val r = runCatching { execute(applicationContext, turningOn) }
            // busy is cleared before the result branches, so their render calls and a concurrent
            // sync are no longer blocked.
            busy = false
            r.fold(
                onSuccess = { msg ->
                    ControlFailure.clearSessionExpired(applicationContext)
                    val isDoneResult = isDone(msg)
                    if (isDoneResult) {
                        // The unlock hint changes only on a confirmed result, not on a merely sent
                        // one.
                        when (spec.id) {
                            "unlock" -> unlockedHint = true
                            "lock" -> unlockedHint = false
                        }
                    }
                    // 确认执行成功才报成功，否则只报已下发、待确认
                    flash(
                        subtitle = if (isDoneResult) "执行成功" else "已下发 · 待确认",
                        label = when (spec.kind) {
                            // A momentary tile titled T shows "已T" on confirmed success and "待确认"
                            // otherwise.
                            TileKind.MOMENTARY -> if (isDoneResult) "已${spec.title}" else "待确认"
                            else -> null
                        },
                    )
                    render()
                    if (isDoneResult) TileNotice.done(applicationContext, "${spec.doneText(turningOn)}，执行成功")
                    else TileNotice.pending(applicationContext, msg)
                },
                onFailure = {
                    if (it is CancellationException) throw it
                    // 失败：开关型把乐观翻转还原成本地快照，别把没发生的开关状态留在磁贴上
                    if (spec.kind == TileKind.TOGGLE && preOptimistic != null) {
                        QuickTiles.setOn(applicationContext, spec, preOptimistic)
                    }
                    fail(it)
                },
            )
            // 结果提示只展示 FLASH_MS，之后若没有新的点击就重画回当前状态
            delay(FLASH_MS)
            // If click 1 finishes and click 2 arrives within FLASH_MS, execSeq is 2, so click 1's
            // delayed render is skipped and click 2's text stays up.
            if (myTurn == execSeq) render()
        }
    }

    /**
     * A result counts as confirmed only for these message shapes; any other successful return
     * counts as sent but unconfirmed.
     */
    private fun isDone(msg: String) = msg.endsWith("执行成功") || msg.startsWith("空调已开启") || msg.startsWith("空调已关闭")

    /**
     * A new AppRuntime is built per call; the returned string becomes the success message, and any
     * exception becomes the failure path in onClick.
     */
    private suspend fun execute(context: Context, turningOn: Boolean): String = withContext(Dispatchers.IO) {
        val c = AppRuntime(context)
        if (spec.kind == TileKind.MOMENTARY) {
            c.control(spec.openCommand) // 动作型无对应关闭
        } else {
            c.control(if (turningOn) spec.openCommand else spec.closeCommand)
        }
    }

    /** onStartListening 立即套用缓存：有快照就按快照把开关型画成真实态，不闪默认。 */
    private fun applyKnownStatus() {
        // Momentary tiles keep no on or off state, so there is nothing to restore.
        if (spec.kind != TileKind.TOGGLE) return
        val seen = QuickTiles.lastActionAt(this, spec)
        // The lookup gets the TTL and the tile's last action time, and may return null, in which
        // case nothing changes.
        val snap = StatusSnapshot.get(SNAPSHOT_TTL_MS, seen)
        val open = when (spec.id) {
            "sunshade" -> snap?.sunshadeOpen
            "window" -> snap?.windowOpen
            "ac" -> snap?.acOn
            "trunk" -> snap?.trunkOpen
            else -> null
        }
        if (open != null) {
            // It writes only when the snapshot differs, with notify false.
            if (QuickTiles.isOn(this, spec) != open) QuickTiles.setOn(this, spec, open, fromUser = false)
        }
    }

    /**
     * 后台拉一次车端状态纠正磁贴显示。
     * 正在执行、刚操作完的宽限期内、或拉取期间有新操作时，一律不覆盖。
     */
    private suspend fun syncFromVehicle() {
        val ctx = applicationContext
        // A null result from appear leaves the tile unchanged.
        val snap = TileStatusSync.appear(ctx) ?: return // 没拿到车端状态就不动
        // busy is checked after the suspending fetch because a click may have started while it was
        // pending.
        if (busy) return
        // seen is read once before the grace check so it can be compared again below to detect a
        // newer action.
        val seen = QuickTiles.lastActionAt(ctx, spec)
        // 刚操作过的宽限期内不采信车端状态，防止旧快照把乐观态改回去
        if (System.currentTimeMillis() - seen < ACTION_GRACE_MS) return
        // appear 后到此刻有新点击/回执 → 不采信，保留乐观态
        if (QuickTiles.lastActionAt(ctx, spec) != seen) return
        val changed = when (spec.kind) {
            TileKind.TOGGLE -> {
                // 车端没上报这项 → 不采信，保留乐观态
                val open = when (spec.id) {
                    "sunshade" -> snap.sunshadeOpen
                    "window" -> snap.windowOpen
                    "ac" -> snap.acOn
                    "trunk" -> snap.trunkOpen
                    else -> null
                } ?: return
                // A toggle is marked synced only when the vehicle actually reported its item.
                QuickTiles.markSynced(ctx, spec)
                if (QuickTiles.isOn(ctx, spec) != open) {
                    QuickTiles.setOn(ctx, spec, open, fromUser = false)
                    true
                } else false
            }
            TileKind.MOMENTARY -> {
                if (spec.id == "unlock") {
                    val locked = snap.locked ?: return // 车端这帧没上报锁态 → 不采信，保留乐观态
                    val unlocked = !locked
                    // The hint is the inverse of the reported lock state; changed is true only
                    // when it differs from the current hint.
                    if (unlockedHint != unlocked) { unlockedHint = unlocked; true } else false
                } else false
            }
        }
        // busy is checked again because render would overwrite a running click's text.
        if (changed && !busy) render()
    }

    private fun flash(subtitle: String, label: String? = null) {
        flashText = subtitle
        flashLabel = label
        flashAt = System.currentTimeMillis()
    }

    /**
     * Shared by subtitle and label, so both expire together.
     */
    private fun flashFresh() = System.currentTimeMillis() - flashAt < FLASH_MS

    /** 限时展示窗口内返回执行结果文案；窗口外返回 null，回落到当前状态文案。 */
    private fun flashSubtitle(): String? = flashText?.takeIf { flashFresh() }

    private fun flashLabelText(): String? = flashLabel?.takeIf { flashFresh() }

    private fun render(
        subtitle: String? = null,
        active: Boolean = false,
        label: String? = null,
    ) {
        // qsTile is null when the tile is not bound, which makes render a no-op.
        val tile = qsTile ?: return
        val sub = subtitle ?: defaultSubtitle()
        // Label priority is the explicit label, then a fresh flash label, then the spec title.
        val lbl = label ?: flashLabelText() ?: spec.title
        tile.label = lbl
        tile.icon = Icon.createWithResource(this, spec.iconRes)
        // subtitle exists only from API 29 and stateDescription only from API 30, so older devices
        // show just label and state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = sub
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) tile.stateDescription = sub
        // active only forces the tile on; otherwise stickyActive decides.
        tile.state = if (active || stickyActive()) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    /** 磁贴在执行之外是否常亮：按开关状态、解锁提示和车端锁态快照判定。 */
    private fun stickyActive(): Boolean = tileActive(
        spec.kind,
        spec.id,
        localOn = spec.kind == TileKind.TOGGLE && QuickTiles.isOn(this, spec),
        unlockedHint = unlockedHint,
        locked = StatusSnapshot.get(SNAPSHOT_TTL_MS)?.locked,
    )

    private fun defaultSubtitle(): String {
        flashSubtitle()?.let { return it } // 执行结果展示窗口内优先（开关型点完到同步确认这一下也要盖住状态文案）
        return when (spec.kind) {
            TileKind.TOGGLE -> if (QuickTiles.isOn(this, spec)) "已开启 · 点击关闭" else "已关闭 · 点击开启"
            TileKind.MOMENTARY -> "点击执行"
        }
    }

    private fun fail(t: Throwable) {
        // short feeds the subtitle, message the notice, and action decides which page, if any, to
        // open.
        val f = ControlFailure.of(t)
        // 开关型失败只在副标题显示原因；动作型标题才显示「未成功」
        flash(
            subtitle = f.short,
            label = when (spec.kind) {
                TileKind.MOMENTARY -> "未成功"
                else -> null // null → render 落回默认标题
            },
        )
        render()
        TileNotice.failed(applicationContext, f.message)
        when (f.action) {
            ControlFix.RELOGIN -> {
                // The expired mark is stored so the next onClick stops before sending anything.
                ControlFailure.markSessionExpired(applicationContext)
                openApp("relogin")
            }
            ControlFix.OPEN_PIN -> openApp("op_password")
            ControlFix.OPEN_APP -> openApp(null)
            ControlFix.NONE -> Unit
        }
    }

    /**
     * 拉起手机端，可选导航到指定页：
     *  - "relogin"：重新登录页
     *  - "op_password"：操作密码设置页
     */
    @Suppress("StartActivityAndCollapseDeprecation")
    private fun openApp(nav: String? = null) {
        // Any failure while launching is swallowed, leaving only the notice already shown.
        runCatching {
            packageManager.getLaunchIntentForPackage(packageName)
                ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ?.also { intent ->
                    if (nav != null) {
                        // Only navigation requests clear the task back to an existing activity and
                        // pass nav_target.
                        intent.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                        )
                        intent.putExtra("nav_target", nav)
                    }
                    // From API 34 the activity is started through an immutable PendingIntent;
                    // older versions take the Intent directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        startActivityAndCollapse(
                            PendingIntent.getActivity(
                                this,
                                0,
                                intent,
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                            ),
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        startActivityAndCollapse(intent)
                    }
                }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope job stops pending syncs and the delayed re-render.
        scope.coroutineContext[Job]?.cancel()
    }

    private companion object {
        /**
         * How long a result text stays on the tile before the normal status text returns.
         */
        const val FLASH_MS = 2_500L
        /**
         * How old a cached vehicle snapshot may be and still be used.
         */
        const val SNAPSHOT_TTL_MS = 30_000L
        // 点击后这段时间内不采信车端状态，防止旧快照回弹
        const val ACTION_GRACE_MS = 8_000L
    }
}
