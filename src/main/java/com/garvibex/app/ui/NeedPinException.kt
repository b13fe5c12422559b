package com.garvibex.app.ui

/**
 * Raised when no 4-digit control PIN has been set yet.
 */
class NeedPinException : Exception("需要先设置 4 位控车密码")
