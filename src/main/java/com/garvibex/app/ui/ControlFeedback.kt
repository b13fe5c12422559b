/*
 * Holds the single current control-command feedback as a StateFlow, and separately decides whether
 * a command has reached its target state. Callers report progress through running, done and
 * failed. Each of these builds a Flash from the text tables and passes it to show. show replaces
 * the current value and starts an expiry coroutine, using the shared seq counter and expiry job so
 * a newer flash is never cleared by an older timer. topicOf groups opposing commands, and iconOf,
 * expectedOn, reached and actionName all branch on its result; reached is a pure check that never
 * touches the flow.
 */
package com.garvibex.app.ui

import com.garvibex.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 控车指令的执行反馈：「下发中 → 已下发(待确认) → 已实置(绿灯)/失败(红灯)」，
 * 并提供纯函数 [reached] 判断指令是否真正达成目标状态：
 * - 开/关类指令对照 [CarStatus] 的真实开关位——达到即证明执行到车。
 * - 无法从状态读回的指令返回 null，由调用方退到「车端执行成功回执」判定。
 *
 * 每条反馈按各自 TTL 过期（[seq] 防撞车），全局只保留一条当前反馈。
 */
object ControlFeedback {

  /** 反馈相位：[RUNNING] 下发中无明确终态 · [DONE] 已实置=绿灯 · [PENDING] 已下发待状态确认 · [FAILED] 失败=红灯。 */
  enum class Phase { RUNNING, DONE, PENDING, FAILED }

  /**
   * Because at is part of data-class equality, two otherwise identical flashes created at
   * different milliseconds compare unequal, so StateFlow, which drops equal values, still emits
   * the repeat.
   */
  data class Flash(
      val text: String,
      val phase: Phase,
      /** 触发这次反馈的指令；可空。 */
      val command: String? = null,
      val at: Long = System.currentTimeMillis(),
  )

  /**
   * Only this object writes the value; null means no banner is shown.
   */
  private val _flash = MutableStateFlow<Flash?>(null)
  /**
   * Read-only view for the UI to collect.
   */
  val flash: StateFlow<Flash?> = _flash.asStateFlow()

  /**
   * SupervisorJob stops one failing expiry coroutine from cancelling the shared scope; timers run
   * off the main thread on Dispatchers.Default.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  /**
   * Incremented on every show call; each expiry coroutine captures the value current at its launch
   * and acts only if it is still current.
   */
  private var seq = 0
  /**
   * Timer for the flash currently shown; show and clear cancel it before replacing or removing
   * that flash.
   */
  private var expiry: Job? = null

  /** 各终态的显示时长（ms）——RUNNING 给长 TTL 兜底。 */
  private const val RUNNING_TTL_MS = 60_000L
  /**
   * A confirmed result stays one second longer (6000 ms) than a pending or failed one, which both
   * use PENDING_TTL_MS (5000 ms).
   */
  private const val DONE_TTL_MS = 6_000L
  private const val PENDING_TTL_MS = 5_000L

  /** 指令主题：把开/关对立的两个命令归一到同一主题（windowOpen/Vent/Close → window…），便于按状态对照。 */
  const val TOPIC_SUNROOF = "sunroof"
  const val TOPIC_SUNSHADE = "sunshade"
  const val TOPIC_ENGINE = "engine"
  const val TOPIC_SENTRY = "sentry"
  const val TOPIC_WINDOW = "window"
  const val TOPIC_AC = "ac"
  const val TOPIC_HORN = "horn"
  const val TOPIC_LOCK = "lock"
  const val TOPIC_FRUNK = "frunk"
  const val TOPIC_TRUNK = "trunk"

  /**
   * Commands outside this table, such as charging or batteryPreheat, get null, which sends iconOf,
   * expectedOn and actionName to their else branch; horn and lightFlash share one topic.
   */
  fun topicOf(command: String?): String? = when (command) {
    "sunroofOpen", "sunroofClose" -> TOPIC_SUNROOF
    "sunshadeOpen", "sunshadeClose" -> TOPIC_SUNSHADE
    "engineStart", "engineStop" -> TOPIC_ENGINE
    "sentryOn", "sentryOff" -> TOPIC_SENTRY
    "windowOpen", "windowVent", "windowClose" -> TOPIC_WINDOW
    "acOn", "acOff" -> TOPIC_AC
    "horn", "lightFlash" -> TOPIC_HORN
    "lock", "unlock" -> TOPIC_LOCK
    "frunkOpen", "frunkClose" -> TOPIC_FRUNK
    "trunkOpen", "trunkClose" -> TOPIC_TRUNK
    else -> null
  }

  /** 每条指令对应的图标；未知指令退回上锁图标。 */
  fun iconOf(command: String?): Int = when (topicOf(command)) {
    TOPIC_SUNROOF -> R.drawable.ic_qc_sunroof
    TOPIC_SUNSHADE -> R.drawable.ic_qc_sunshade
    TOPIC_ENGINE -> R.drawable.ic_qc_preheat
    TOPIC_SENTRY -> R.drawable.ic_qc_sentry
    TOPIC_WINDOW -> R.drawable.ic_qc_window
    TOPIC_AC -> R.drawable.ic_qc_ac
    TOPIC_HORN -> R.drawable.ic_qc_horn
    // The lock topic covers two commands, so the exact command picks the icon.
    TOPIC_LOCK -> if (command == "unlock") R.drawable.ic_qc_unlock else R.drawable.ic_qc_lock
    TOPIC_FRUNK -> R.drawable.ic_qc_frunk
    TOPIC_TRUNK -> R.drawable.ic_qc_trunk
    else -> R.drawable.ic_qc_lock
  }

  /**
   * 显示一条反馈，[ttlMs] 后自动消失。
   * 后来者覆盖前者；[seq] 保证过期只清掉仍是最新的那条。
   */
  private fun show(flash: Flash?, ttlMs: Long) {
    // Bumped before writing, so a timer left from the previous flash compares unequal even if its
    // delay has already elapsed.
    val id = ++seq
    _flash.value = flash
    expiry?.cancel()
    // A null flash clears at once and starts no timer; the bump above still invalidates any older
    // timer.
    if (flash == null) return
    expiry = scope.launch {
      delay(ttlMs)
      // Example: flash A gets id 1, and flash B gets id 2 one second later. If A's job has already
      // passed its delay, 1 != 2 keeps B visible.
      if (seq == id) _flash.value = null
    }
  }

  /** 清除当前反馈。 */
  fun clear() {
    // seq is not bumped here; cancelling the job is what stops the pending timer.
    expiry?.cancel()
    expiry = null
    _flash.value = null
  }

  // ---- 固定动词反馈 ----

  /**
   * 指令下发中。
   * RUNNING 走长 TTL：通常很快被后续反馈覆盖；否则 60s 后淡出。
   */
  fun running(command: String) {
    // Commands without running text get no flash at all, and done and failed check this same
    // table.
    val text = runningText(command) ?: return
    show(Flash(text, Phase.RUNNING, command), RUNNING_TTL_MS)
  }

  /** 指令已下发：[message] 表明车端执行成功则为已实置（绿灯），否则为待确认。 */
  fun done(command: String, message: String) {
    if (runningText(command) == null) return // 没有文案的指令不显示反馈
    // Example: done("acOn", "空调已开启") matches doneText("acOn", true), giving DONE for 6000 ms; a
    // message of "开空调已下发" gives PENDING for 5000 ms.
    val real = isConfirmed(command, message)
    show(Flash(doneText(command, real), if (real) Phase.DONE else Phase.PENDING, command),
        if (real) DONE_TTL_MS else PENDING_TTL_MS)
  }

  /** 下发失败——红灯快照。 */
  fun failed(command: String) {
    // Commands without a topic, such as charging or preheat, use a generic name when running()
    // shows a flash for them; other unknown commands show no failure flash.
    val name = actionName(command) ?: if (runningText(command) != null) "指令" else return
    // Example: failed("windowVent") shows "开车窗失败" for 5000 ms; failed("startCharging") shows
    // "指令失败".
    show(Flash("${name}失败", Phase.FAILED, command), PENDING_TTL_MS)
  }

  // ---- 状态对照：指令是否已真正达成目标 ----

  /** 这条指令执行后，对应部件应处于的开/关状态（true=开）；无法从状态读回的指令返回 null（只能看回执）。 */
  private fun expectedOn(command: String): Boolean? = when (topicOf(command)) {
    TOPIC_SUNROOF -> command == "sunroofOpen"
    TOPIC_SUNSHADE -> command == "sunshadeOpen"
    TOPIC_SENTRY -> command == "sentryOn"
    // Only windowClose expects closed, so windowVent expects windowOpen == true.
    TOPIC_WINDOW -> command != "windowClose" // 窗开/通风都算「开」
    TOPIC_AC -> command == "acOn"
    TOPIC_LOCK -> command == "lock"
    TOPIC_FRUNK -> command == "frunkOpen"
    // Engine and horn topics have no branch, so those commands fall to null along with topic-less
    // ones.
    TOPIC_TRUNK -> command == "trunkOpen"
    else -> null
  }

  /**
   * 车端状态回流后判断 [command] 是否真正达成：开/关类用 [CarStatus] 的真实开关位对照；
   * 无法状态化的指令（或车端未给该位）返回 null——由调用方退到车端回执判定为实置。
   */
  fun reached(command: String?, status: CarStatus?): Boolean? {
    // Null here means "cannot tell", never "not reached".
    if (command == null || status == null) return null
    // want is true when the command should leave its part open or on, and false when it should
    // leave it closed or off.
    val want = expectedOn(command) ?: return null
    val actual: Boolean? = when (topicOf(command)) {
      TOPIC_SUNROOF -> status.sunroofOpen
      TOPIC_SUNSHADE -> status.sunshadeOpen
      TOPIC_SENTRY -> status.sentryOn
      TOPIC_WINDOW -> status.windowOpen
      TOPIC_AC -> status.acOn
      // Compared with locked rather than an open flag: "lock" wants true and "unlock" wants false.
      // So unlock with locked == false returns true.
      TOPIC_LOCK -> status.locked
      TOPIC_FRUNK -> status.frunkOpen
      TOPIC_TRUNK -> status.trunkOpen
      else -> null
    }
    // actual 为 null 表示车端状态不报此值——无法对照，返回 null 交回执兜底（绝不误判失败）。
    return actual?.let { it == want }
  }

  // ---- 文案 ----

  /** 「下发中」文案；未知指令返回 null。 */
  fun runningText(command: String): String? = when (command) {
    "acOn" -> "空调开启中…"
    "acOff" -> "空调关闭中…"
    "lightFlash" -> "闪灯中…"
    "horn" -> "鸣笛寻车中…"
    "lock" -> "车辆上锁中…"
    "unlock" -> "车辆解锁中…"
    "trunkOpen" -> "后备箱开启中…"
    "trunkClose" -> "后备箱关闭中…"
    "frunkOpen" -> "前备箱开启中…"
    "frunkClose" -> "前备箱关闭中…"
    "sunroofOpen" -> "天窗开启中…"
    "sunroofClose" -> "天窗关闭中…"
    "sunshadeOpen" -> "遮阳帘开启中…"
    "sunshadeClose" -> "遮阳帘关闭中…"
    "engineStart" -> "启动发动机中…"
    "engineStop" -> "熄火中…"
    "batteryPreheat" -> "电池预热中…"
    "batteryPreheatOff" -> "关闭预热中…"
    "sentryOn" -> "哨兵开启中…"
    "sentryOff" -> "哨兵关闭中…"
    "windowOpen", "windowVent" -> "车窗开启中…"
    "windowClose" -> "车窗关闭中…"
    "startCharging" -> "正在开始充电…"
    "stopCharging" -> "正在停止充电…"
    "unlockCharger" -> "正在解锁充电枪…"
    else -> null
  }

  /** 「下发完成」文案——按是否已实置确认给不同措辞；未确认时明说「已下发」。 */
  fun doneText(command: String, confirmed: Boolean): String = when (command) {
    "acOn" -> if (confirmed) "空调已开启" else "开空调已下发"
    "acOff" -> if (confirmed) "空调已关闭" else "关空调已下发"
    "sunroofOpen" -> if (confirmed) "天窗已开启" else "开天窗已下发"
    "sunroofClose" -> if (confirmed) "天窗已关闭" else "关天窗已下发"
    "sunshadeOpen" -> if (confirmed) "遮阳帘已开启" else "开遮阳帘已下发"
    "sunshadeClose" -> if (confirmed) "遮阳帘已关闭" else "关遮阳帘已下发"
    "windowOpen" -> if (confirmed) "车窗已开启" else "开车窗已下发"
    "windowVent" -> if (confirmed) "车窗已通风" else "开窗通风已下发"
    "windowClose" -> if (confirmed) "车窗已关闭" else "关车窗已下发"
    "lock" -> if (confirmed) "车辆已上锁" else "上锁已下发"
    "unlock" -> if (confirmed) "车辆已解锁" else "解锁已下发"
    "sentryOn" -> if (confirmed) "哨兵已开启" else "开哨兵已下发"
    "sentryOff" -> if (confirmed) "哨兵已关闭" else "关哨兵已下发"
    "engineStart" -> if (confirmed) "发动机已启动" else "启动指令已下发"
    "engineStop" -> if (confirmed) "发动机已熄火" else "熄火指令已下发"
    "horn" -> if (confirmed) "已鸣笛寻车" else "鸣笛已下发"
    "lightFlash" -> if (confirmed) "已闪灯" else "闪灯指令已下发"
    "trunkOpen" -> if (confirmed) "后备箱已开启" else "开后备箱已下发"
    "trunkClose" -> if (confirmed) "后备箱已关闭" else "关后备箱已下发"
    "frunkOpen" -> if (confirmed) "前备箱已开启" else "开前备箱已下发"
    "frunkClose" -> if (confirmed) "前备箱已关闭" else "关前备箱已下发"
    "batteryPreheat" -> if (confirmed) "电池预热已开启" else "预热已下发"
    "batteryPreheatOff" -> if (confirmed) "电池预热已关闭" else "关预热已下发"
    "startCharging" -> if (confirmed) "已开始充电" else "开始充电已下发"
    "stopCharging" -> if (confirmed) "已停止充电" else "停止充电已下发"
    "unlockCharger" -> if (confirmed) "充电枪已解锁" else "解锁充电枪已下发"
    else -> if (confirmed) "执行成功" else "指令已下发"
  }

  /** [message] 是否表明「车端确认执行成功」（而非仅「下发成功」）。 */
  fun isConfirmed(command: String, message: String): Boolean =
      message.endsWith("执行成功") || message == doneText(command, true)

  /**
   * Returns null for commands outside the topic table, which sends failed to its generic-name
   * fallback.
   */
  private fun actionName(command: String): String? = when (topicOf(command)) {
    TOPIC_SUNROOF -> if (command == "sunroofOpen") "开天窗" else "关天窗"
    TOPIC_SUNSHADE -> if (command == "sunshadeOpen") "开遮阳帘" else "关遮阳帘"
    TOPIC_ENGINE -> if (command == "engineStart") "启动发动机" else "熄火"
    TOPIC_SENTRY -> if (command == "sentryOn") "开哨兵" else "关哨兵"
    // Every window command other than windowClose, windowVent included, is named as opening the
    // window.
    TOPIC_WINDOW -> if (command == "windowClose") "关车窗" else "开车窗"
    TOPIC_AC -> if (command == "acOn") "开空调" else "关空调"
    TOPIC_HORN -> if (command == "lightFlash") "闪灯" else "鸣笛寻车"
    TOPIC_LOCK -> if (command == "unlock") "解锁" else "上锁"
    TOPIC_FRUNK -> if (command == "frunkOpen") "开前备箱" else "关前备箱"
    TOPIC_TRUNK -> if (command == "trunkOpen") "开后备箱" else "关后备箱"
    else -> null
  }
}
