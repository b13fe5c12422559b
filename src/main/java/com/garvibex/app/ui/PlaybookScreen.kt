/*
 * Renders a scrolling help page of numbered usage sections, with each section drawn by
 * PlaybookSection as a settings card holding a title row, a body and an optional tinted footnote.
 * PlaybookScreen emits the sections top to bottom and hands each one the next value of a local
 * counter, so the numbers stay consecutive when the optional section is left out. The top bar's
 * back action is the only callback. Both composables read their palette from LocalAppColors.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 玩法说明页：按顺序列出各功能的使用说明，[showZeroNote] 决定是否显示「零记」一节。
 */
@Composable
fun PlaybookScreen(onBack: () -> Unit, showZeroNote: Boolean = true) {
    val colors = LocalAppColors.current
    // A plain local, not remembered state: it restarts at 0 on every composition of this body, and
    // each ++index is evaluated in call order, so sections are numbered 1 to n in the order they
    // are written.
    var index = 0
    // statusBarsPadding comes before verticalScroll, so the scroll viewport starts below the
    // status bar. The horizontal padding comes after it, so it applies to the scrolled content
    // rather than to the viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(12.dp))
        SettingsTopBar(title = "玩法说明", onBack = onBack)

        Spacer(Modifier.height(6.dp))
        Text(
            text = "图个吉利是个偏「自己用着顺手」的工具，说明书就这几条，看完基本不会再有「这功能在哪儿」的疑问。",
            color = colors.textSecondary,
            fontSize = 12.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 2.dp),
        )
        Spacer(Modifier.height(10.dp))

        // trimIndent strips the shared source indentation from the raw string. The blank lines
        // inside it survive and render as paragraph breaks in the body text.
        PlaybookSection(
            index = ++index,
            title = "如何更换车模",
            body = """
                点击右上角「个性化」，下拉找到「车模外观」，这里有两个方案：

                ① 直接改色：软件内置了各色车漆，点一下就能换，立刻生效；
                ② AI 自定义涂装：先点「保存当前车模到相册」，把车模图发给豆包等 AI 软件，告诉它「请帮我把这个车换成 XX 涂装」，生成好的图片再回到图个吉利导入即可。
            """.trimIndent(),
            note = "一定要关掉 AI 软件的水印，否则会影响车模的裁切。例如豆包：进入设置 → 内容生成与产物设置 → AI 生成水印管理 → 关闭水印。",
        )

        Spacer(Modifier.height(12.dp))
        PlaybookSection(
            index = ++index,
            title = "自定义背景",
            body = """
                图个吉利提供了比较丰富的背景自定义：点界面上的小白点可以快速切换主题；也可以在设置里改成「点车模 / 点卡片就换壁纸」。

                主题中心和相伴卡背景都能换成相册里的图：在「个性化」里点「我的壁纸」或「自定义背景」，选好图后拖动、缩放取景即可。

                四季主题、动态背景、外观模式（跟随系统 / 浅色 / 深色）都在「个性化」里，请自行探索。
            """.trimIndent(),
            note = "正在使用自己上传的壁纸 / 背景时，首页那两颗小白点会自动收起来，免得一次误触把挑好的图换掉。要换图到「个性化」里选；切回内置主题后，小白点会自己回来。",
        )

        Spacer(Modifier.height(12.dp))
        PlaybookSection(
            index = ++index,
            title = "图个吉利和官方 APP 同时登录",
            body = """
                图个吉利走的就是官方接口，所以同一个账号在图个吉利登录之后，官方 APP 那边会被挤下线。

                想两边同时在线，需要准备两个手机号：用副卡号注册一个吉利账号，让车主把车辆共享给副卡号，然后用副卡号登录图个吉利。

                ① 车主账号打开吉利官方 APP → 爱车 → 右上角设置 → 我的车辆 → 点击车辆 → 添加共享成员；
                ② 切换到副卡账号，确认接受邀请；
                ③ 用副卡账号登录图个吉利即可，主号继续留在官方 APP 上。
            """.trimIndent(),
            note = "两个账号控的是同一台车，数据不会打架。副卡号只用来登录图个吉利，别在官方 APP 上也登一次，否则又会把另一头挤掉。",
        )

        Spacer(Modifier.height(12.dp))
        PlaybookSection(
            index = ++index,
            title = "如何快捷控车",
            body = """
                图个吉利把「不打开 App 也能控车」做了两个出口，挑顺手的用就行。

                ① 控制中心磁贴：下拉手机控制中心 → 点「编辑」→ 把图个吉利的控车按钮加进去。之后在控制中心点一下就能控车，不需要密码，也不用等 App 启动。

                ② 桌面小组件：长按桌面空白处 → 添加小部件 → 找到「图个吉利」，4×2 摆放最合适。小组件第一行是车名和更新时间，中间是续航（纯电显示一行，增程分电、油两行），下面一排是解锁 / 上锁 / 空调 / 后备箱 / 鸣笛寻车五颗按键，点一下直接下发；正在生效的状态会亮起主题色。

                小组件有「素纸」「沉浸」两套版式，在「个性化 → 桌面小组件」里切换，桌面上已有的卡片会立刻跟着变，不用删掉重加。沉浸样式还能换成相册里的图。
            """.trimIndent(),
            note = "小组件里的空调、后备箱按「本地记着的开合状态」取反 —— 部分车型车况里压根不上报这两个信号，靠车况判会永远只能开不能关。另外：想让后台点一下就能用，记得在系统手机管家里给图个吉利放开「自启动」和「后台弹出界面」，否则按了可能没反应。",
        )

        Spacer(Modifier.height(12.dp))
        PlaybookSection(
            index = ++index,
            title = "纯电为什么显示不了续航",
            body = """
                个别纯电车型（比如 C01 纯电）没有上报标准的续航字段，图个吉利按默认规则去认，就会认成「--」。

                遇到这种情况，到「设置 → 动力类型」手动选成「纯电」，续航就会正常显示。其它车型出现同样的问题，也在这里手动指定一次即可。
            """.trimIndent(),
            note = "动力类型是按车辆分别记的，换车、换账号都不会丢；选错了改回「自动识别」就行。",
        )

        Spacer(Modifier.height(12.dp))
        // No note is passed here, so note keeps its null default and PlaybookSection draws no
        // footnote box for this section.
        PlaybookSection(
            index = ++index,
            title = "首页小卡片",
            body = """
                首页卡片支持自定义排序、任意添加删除：滑到卡片区最下面点「编辑」，长按卡片拖动排序，点卡片右上角的叉删掉，底部的「添加卡片」再挑回来，改完点「完成」。

                后续可能会上架更多小卡片。
            """.trimIndent(),
        )

        // When showZeroNote is false, this section is not composed at all and index is not
        // incremented. For example, the update section below then gets number 7 instead of 8.
        if (showZeroNote) {
            Spacer(Modifier.height(12.dp))
            PlaybookSection(
                index = ++index,
                title = "零记",
                body = """
                    零记是我在原作者版本的基础上加进来的记录功能：可以设定用车目标、记录日常用车成本、打卡去过的城市，也会提醒保养与保险到期。

                    不想用的话可以在「设置 → 零记」里整个关掉，底部那一格和首页的零记卡都会收起。如果你有更好玩、更有趣的想法，可以在「我的 → 支持开发者」里找到我，或者到车友群里说一声。
                """.trimIndent(),
            )
        }

        Spacer(Modifier.height(12.dp))
        // Always the last numbered section, so its number is either 7 or 8 depending on
        // showZeroNote.
        PlaybookSection(
            index = ++index,
            title = "更新提醒太频繁？",
            body = """
                图个吉利的更新包发在 GitHub 官方通道，打开 App 时如果查到新版本，会提醒一次。

                觉得提醒太频繁的话，频率可以自己调：点「我的 → 检查更新」右边那颗「设置更新频率」，可选「每次启动 / 每 7 天 / 每 14 天 / 每 30 天」；
                选「关闭」就完全不自动检测，之后点「检查更新」那一行手动查，什么时候看更新由你决定。
            """.trimIndent(),
            note = "GitHub 在国内偶尔很慢甚至下不动，不是你手机的问题：换个网络重试，或者到车友群里直接拿安装包（群号在「我的」页最下面，点一下就能复制）。",
        )

        Spacer(Modifier.height(20.dp))
        // The closing disclaimer is dimmer than the intro text: textSecondary at 75% alpha and
        // 10sp instead of 12sp.
        Text(
            text = "本软件仅供车友自用交流，请勿外传或二次分发。",
            color = colors.textSecondary.copy(alpha = 0.75f),
            fontSize = 10.sp,
            modifier = Modifier.padding(start = 4.dp),
        )

        Spacer(Modifier.height(24.dp))
        // This Spacer has no content of its own, so its height is just the navigation-bar inset.
        // It lets the last line scroll clear of the navigation bar.
        Spacer(Modifier.navigationBarsPadding())
    }
}

/**
 * 一条玩法说明：编号 + 标题 + 正文，可选一段强调色脚注。
 *
 * 编号由调用方传入：本页会按条件插入区块，后面区块的编号随之顺延。
 */
@Composable
private fun PlaybookSection(
    index: Int,
    title: String,
    body: String,
    note: String? = null,
) {
    val colors = LocalAppColors.current
    SettingsCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 编号：accent 色圆底。
            Box(
                modifier = Modifier
                    .width(22.dp)
                    .height(22.dp)
                    .background(colors.accent.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The number is printed as is inside a fixed 22dp circle, so a two-digit index is
                // not resized to fit.
                Text(
                    text = "$index",
                    color = colors.accent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.width(9.dp))
            Text(
                text = title,
                color = colors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Separates the title row from the body. The footnote below uses the same 10dp gap.
        Spacer(Modifier.height(10.dp))
        Text(
            text = body,
            color = colors.textSecondary,
            fontSize = 12.sp,
            lineHeight = 19.sp,
        )
        // Only a null note skips the footnote. A non-null empty string still draws the tinted box
        // and the accent bar.
        if (note != null) {
            Spacer(Modifier.height(10.dp))
            // The background is applied before the padding, so the 9% accent tint fills the padded
            // area. Alignment.Top keeps the 14dp bar level with the first line of a multi-line
            // note.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        colors.accent.copy(alpha = 0.09f),
                        RoundedCornerShape(12.dp),
                    )
                    .padding(horizontal = 11.dp, vertical = 9.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 左侧短色条。
                Box(
                    modifier = Modifier
                        .width(2.dp)
                        .height(14.dp)
                        .background(colors.accent, RoundedCornerShape(1.dp)),
                )
                Spacer(Modifier.width(8.dp))
                // The note text switches colour with the theme: accent on light themes,
                // textPrimary when colors.isDark is true.
                Text(
                    text = note,
                    color = if (colors.isDark) colors.textPrimary else colors.accent,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}
