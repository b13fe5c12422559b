/*
 * Decides from a throwable's message text whether it reports a wrong operation password, and holds
 * a fixed prompt string for that case.
 */
package com.garvibex.app

object OperationPasswordErrorPolicy {
    const val ERROR_PROMPT_MESSAGE = "密码错误，请更新密码"

    fun isPasswordError(error: Throwable?): Boolean {
        // A null error or null message gives empty text, which matches nothing and returns false.
        val text = error?.message?.lowercase().orEmpty()
        // Messages about insufficient length or missing encryption input are rejected before any
        // password phrase is checked.
        if (text.contains("长度不足") || text.contains("缺少用于加密")) {
            return false
        }
        // Lowercasing only affects the English phrases, and a bare "密码" counts only alongside a
        // failure word.
        return text.contains("密码错误") ||
            text.contains("密码不正确") ||
            text.contains("密码校验失败") ||
            text.contains("操作密码") ||
            text.contains("oppwd") ||
            text.contains("password error") ||
            text.contains("invalid password") ||
            text.contains("wrong password") ||
            (text.contains("密码") && (
                text.contains("错") ||
                    text.contains("不对") ||
                    text.contains("失效") ||
                    text.contains("失败") ||
                    text.contains("重试")
                ))
    }
}
