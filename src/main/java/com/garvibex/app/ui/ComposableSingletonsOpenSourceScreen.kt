/*
 * Defines three fixed column-content lambdas for the open source screen. Each passes its own list
 * of clause sentences to ClauseList, so all three cards go through one rendering call.
 */
package com.garvibex.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Clause cards shown on the open source screen
internal object ComposableSingletonsOpenSourceScreen {
    /**
     * Clauses on following the upstream project's license and keeping its attribution.
     */
    val licenseClauses: @Composable ColumnScope.() -> Unit = {
        ClauseList(listOf("本项目遵循原项目的开源协议，完整保留原作者署名与项目出处，未删除、未篡改任何版权与声明信息。", "若原项目后续调整协议或授权方式，本项目同步遵从；原仓库未单独声明的部分，以原仓库说明为准。", "图个吉利本身也已在 GitHub 公开：源码可查阅、可自行编译，欢迎提 issue 一起完善。"))
    }

    /**
     * Clauses stating the app is free and that donations are voluntary.
     */
    val donationClauses: @Composable ColumnScope.() -> Unit = {
        ClauseList(listOf("图个吉利完全免费：无广告、无订阅、无强制收费，也不出售任何数据。", "如果你认可这份工作，欢迎支持开发者，也欢迎去原项目给原作者点个 Star —— 那是对开源最好的回报。", "打赏纯属自愿赠与，不构成任何购买或服务关系，也不影响任何功能的使用。"))
    }

    /**
     * Four clauses limiting redistribution, rebranding and commercial use.
     */
    val distributionClauses: @Composable ColumnScope.() -> Unit = {
        ClauseList(listOf("图个吉利源码已在 GitHub 公开，可自由查阅、学习与自行编译。", "本软件仅供车友自用体验，请勿外传、请勿二次分发，不要上传到应用商店、网盘、论坛或任何公开渠道。", "请勿改名换壳后以任何名义重新发布，更不得用于商业牟利。", "若基于本项目二次开发，请保留原作者署名与本项目出处。"))
    }
}
