/*
 * Holds the fixed disclaimer wording as constants: a title, a preamble, a list of sections, each
 * with a heading and its clause strings, and a closing line. None of it has logic. Sections and
 * clauses appear in the order of the listOf calls, and each heading carries its own numeral, so
 * reordering sections means renumbering their titles by hand.
 */
package com.garvibex.app.ui

/** 免责声明全文：标题、前言、分节条款与结语。 */
object DisclaimerText {

    const val FULL_TITLE = "第三方吉利控车软件（图个吉利）免责声明"

    const val PREAMBLE = "尊敬的用户，在使用本软件前，请您认真阅读并完全同意以下全部条款。您下载、安装、使用本软件，即代表您已充分知晓、理解并自愿接受本免责声明所有内容。"

    /**
     * Pairs one heading with its clauses, and items keeps their order; an empty items list would
     * leave a heading with no clauses under it.
     */
    data class Section(
        val title: String,
        val items: List<String>
    )

    /**
     * A plain val rather than const because a List cannot be a compile-time constant, so it is
     * built when the object is first accessed. It holds five sections: the first has five clauses
     * and each of the others has three.
     */
    val SECTIONS = listOf(
        Section(
            title = "一、软件性质说明",
            items = listOf(
                "本软件为个人开发的第三方辅助控车工具，非吉利汽车官方出品、非官方授权、非官方关联软件。",
                "本软件基于开源项目二次开发而来，源码已在 GitHub 公开，可自由查阅；但请勿反编译改名后重新分发。",
                "本软件仅供车友自用体验与交流，请勿外传、请勿二次分发，也不要上传到应用商店、网盘、论坛等任何公开渠道。",
                "本软件仅为用户提供便捷控车、车况查看、自定义辅助功能，所有车辆底层权限、车辆协议均来源于用户设备本地合法授权，不破解、不篡改、不绕过官方安全机制。",
                "本软件与吉利官方品牌、公司、系统无任何隶属、授权、合作关系，所有功能仅供车主个人学习、自用、体验。"
            )
        ),
        Section(
            title = "二、使用风险告知",
            items = listOf(
                "车辆智能控制存在网络延迟、协议波动、车辆休眠、系统兼容、官方接口变更等不可控风险，用户明确知晓：控车操作存在失效、延迟、异常的可能性。",
                "用户严禁在车辆行驶过程中进行任何远程控车操作，严禁违规、危险、非法场景下使用本软件，所有危险操作后果由用户自行承担。",
                "因官方 OTA 升级、车辆系统更新、官方协议调整，可能导致本软件功能临时失效、报错、闪退，开发者不承诺永久可用、不承诺无条件更新维护。"
            )
        ),
        Section(
            title = "三、责任完全免除",
            items = listOf(
                "在法律允许的最大范围内，本软件开发者不对任何直接或间接损失承担任何责任，包括但不限于：车辆功能异常、系统报错、数据异常、电池损耗、车辆故障、财产损失、出行延误、个人损失等。",
                "因用户违规使用、不当操作、私自修改参数、非法用途、未遵守交通法规产生的一切后果，均由用户本人独立承担全部法律与经济责任。",
                "因网络故障、运营商问题、设备故障、车辆自身故障、不可抗力导致的功能异常、操作失败，开发者不承担任何赔偿与修复责任。"
            )
        ),
        Section(
            title = "四、合规与使用约定",
            items = listOf(
                "用户承诺：仅用于本人名下合法车辆，严禁用于盗车、非法控制、入侵、窃取数据、商业牟利等违法用途，违者自行承担法律责任。",
                "本软件不收集、不上传、不窃取用户隐私、车辆隐私、个人敏感数据，所有操作数据仅在用户本地设备运行。",
                "如当地法规、车企规则禁止第三方辅助工具使用，用户需立即自行卸载停用，开发者无任何强制责任。"
            )
        ),
        Section(
            title = "五、其他说明",
            items = listOf(
                "本软件完全免费，无任何强制收费、捆绑服务，用户自愿选择使用。",
                "开发者有权随时更新、停用、下架、终止软件服务，无需提前通知用户。",
                "若您不同意本声明任意条款，请立即卸载、停止使用本软件。"
            )
        )
    )

    /**
     * Kept outside SECTIONS, so it sits under no numbered heading.
     */
    const val CLOSING = "凡使用本软件，即视为已完全知悉风险并自愿全部免责。"
}
