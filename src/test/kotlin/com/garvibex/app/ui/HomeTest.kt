/*
 * Runs the home page against CloudStub through MainActivity. It covers status and refresh,
 * confirmation and PIN before locking, the quick controls, the climate page, the charging centre,
 * status cards with power drains, and a persisted name, control set and card order. setUp marks
 * the active network as having internet and as validated. home() logs in, can drop the saved PIN
 * and sets biometric confirmation, then waits for the range text. Most checks wait for a screen
 * text through Shell.sees or for a car field through Shell.until.
 */
package com.garvibex.app.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.garvibex.app.HomeCardId
import com.garvibex.app.MainActivity
import com.garvibex.app.Shell
import com.garvibex.app.geely.TokenStore
import com.garvibex.stubs.CloudStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/** 首页：从 MainActivity 登录进来，对着车云替身点按。主题按钮的呼吸动画永不停，时钟由测试推进。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w820dp-h1600dp")
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun cloud() {
        CloudStub.start()
        // 沙箱的网络默认未「验证」，AppRuntime 会当作离线而不取里程能耗
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities are set on the active network, the one the app asks about.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** 登录后停在首页等车况；控车二次确认经 runtime 设定。 */
    private fun home(pin: String? = "0000", confirm: Boolean = false) {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Shell.logIn(compose)
        // 吉利登录时写入 "0000" 占位；没存密码的会话由测试清掉它
        if (pin == null) app.getSharedPreferences("leap_session", 0).edit().remove("op_password").commit()
        // confirm=true turns on the confirmation dialog that the PIN test meets before locking.
        AppRuntime(app).setBiometricConfirmEnabled(confirm)
        sees("续航")
    }

    private fun sees(text: String) = Shell.sees(compose, text)
    private fun until(check: () -> Boolean) = Shell.until(compose, check)
    private fun tap(m: SemanticsMatcher) = Shell.tap(compose, m)
    private fun tap(text: String) = tap(hasText(text))
    private fun button(label: String) = tap(hasContentDescription(label))

    @Test
    fun statusShowsAndRefreshes() {
        home()
        sees("续航 427 km")
        sees("已解锁")
        sees("31.0℃")
        // Less fuel, open windows and a locked car must all show after one refresh: range 250 km,
        // locked and windows open.
        with(CloudStub.car) { fuelLiters = 19.0; windows.fill(true); locked = true }
        tap("刷新车况")
        sees("续航 250 km")
        sees("已上锁")
        sees("车窗已开启")
    }

    @Test
    fun confirmThenPinAskedAndCheckedBeforeLocking() {
        home(pin = null, confirm = true)
        button("上锁")
        sees("确认上锁？")
        // Cancelling sends nothing; the lock is tapped again to go on.
        tap("取消")
        button("上锁")
        tap("确认")
        sees("输入控车密码")
        assertFalse(CloudStub.car.locked)
        // A two-digit PIN leaves the prompt open. Replacing it with four digits sends the command
        // and stores that PIN.
        compose.onNode(hasSetTextAction()).performTextInput("12")
        tap("确定")
        sees("输入控车密码")
        compose.onNode(hasSetTextAction()).performTextReplacement("2468")
        tap("确定")
        until { CloudStub.car.locked }
        sees("上锁执行成功")
        assertEquals("2468", AppRuntime(app).sessionStore.loadOpPassword())
    }

    @Test
    fun quickControlsReachTheCarAndShowTheResult() {
        CloudStub.car.locked = true
        home()
        val car = CloudStub.car
        // Each triple holds the button label, the text shown before 执行成功, and the check on the car
        // that must become true.
        listOf(
            Triple("解锁", "解锁") { !car.locked },
            Triple("后备箱", "打开后备箱") { car.trunkOpen },
            Triple("车窗", "打开车窗") { car.windows.all { it } },
            Triple("鸣笛寻车", "鸣笛寻车") { true },
            Triple("遮阳帘", "打开遮阳帘") { car.sunshadeOpen },
            Triple("天窗", "打开天窗") { car.sunroofOpen },
        ).forEach { (label, said, done) ->
            button(label)
            until(done)
            sees(said + "执行成功")
        }
        // 车云不开放的指令：显示代码给的话，车不动
        button("电池预热")
        sees("吉利车型不开放电池预热远程控制")
    }

    @Test
    fun climatePageTurnsOnStepsDefrostsHeatsSeatAndTurnsOff() {
        home()
        tap(hasText("目前车内温度"))
        sees("空调已关闭")
        // 设定温度取车况报回的 22℃，而不是页面的默认值
        tap("开启")
        sees("开启空调 22℃执行成功")
        assertTrue(CloudStub.car.climateOn)
        // 测试的时钟比指令快：开空调的意图可能先过了期，等车况报回「运行中」再调温
        sees("空调运行中")
        button("升高设定温度")
        sees("开启空调 23℃执行成功")
        assertEquals(23, CloudStub.car.climateTemp)
        assertEquals(23, TokenStore(app).acTemp) // 车况下次报回的设定温度
        compose.onAllNodes(hasText("加热") and hasClickAction())[0].performClick() // 主驾的「加热」
        Shell.settle(compose)
        sees("加热 1 档执行成功")
        assertEquals(1, CloudStub.car.seatHeat[0])
        tap("前挡除霜")
        // Defrost shows a message instead of a state, because the car's status carries none.
        sees("本车未上报除霜状态")
        tap("关闭")
        until { !CloudStub.car.climateOn }
    }

    @Test
    fun chargingCentreShowsWhatTheCarAnswers() {
        home()
        tap("充电中心")
        sees("未能读取车端设置")
        tap("保存并下发设置")
        sees("预约充电已提交（结果码 -1）")
    }

    @Test
    fun cardsShowFromStatusAndPowerDrainsClose() {
        home()
        // Each card's value from CloudStub's status must show, along with the empty power-drain
        // message.
        listOf("250", "247", "冷却液温度", "12.6", "8,123", "42.7", "没有额外耗电功能在运行").forEach { sees(it) }
        with(CloudStub.car) { seatHeat[0] = 2; seatVent[1] = 1 }
        tap("刷新车况")
        // Seat heating and ventilation count as two drains after the refresh.
        sees("2 项耗电")
        sees("主驾加热")
        tap("一键关闭全部")
        // One tap turns both off at the car.
        until { CloudStub.car.seatHeat[0] == 0 && CloudStub.car.seatVent[1] == 0 }
        tap(hasText("车辆健康"))
        sees("分 ·")
    }

    @Test
    fun nameControlsAndCardsPersist() {
        home()
        tap(hasText("星越L"))
        compose.onNode(hasSetTextAction()).performTextInput("小星")
        tap("保存")
        sees("小星")
        button("编辑")
        sees("自定义控车按钮")
        tap("闪灯")
        tap("保存")
        val cards = AppRuntime(app).homeCards.value
        assertEquals(HomeCardId.AC, cards[0])
        // The text 编辑 without that content description is the card editor's button, not the icon
        // button that opened the control editor.
        tap(hasText("编辑") and !hasContentDescription("编辑"))
        // 长按空调卡往下拖过轮胎卡，再删掉一张卡
        Shell.scrollTo(compose, hasText("目前车内温度"))
        compose.onNode(hasText("目前车内温度"), useUnmergedTree = true).performTouchInput {
            // Holds 1 s to start dragging, then moves 6 × 50 px = 300 px down before releasing.
            down(center); advanceEventTime(1_000); repeat(6) { moveBy(Offset(0f, 50f)) }; up()
        }
        Shell.settle(compose)
        // Deletes the first card that offers deletion.
        compose.onAllNodes(hasContentDescription("删除卡片"), useUnmergedTree = true)[0].performClick()
        tap("完成")
        // A new AppRuntime reads only what was saved, so its values prove the name, controls and
        // cards persisted.
        val fresh = AppRuntime(app)
        assertEquals("小星", fresh.displayName())
        assertFalse("lightFlash" in fresh.controlLayout())
        val after = fresh.homeCards.value
        assertEquals(cards.size - 1, after.size)
        // After the drag, the AC card comes after the tyre card.
        assertTrue(after.indexOf(HomeCardId.AC) > after.indexOf(HomeCardId.TIRE_TRIP))
    }
}
