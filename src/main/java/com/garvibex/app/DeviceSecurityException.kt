package com.garvibex.app

/** 设备安全组件不可用；message 即给用户看的提示。 */
class DeviceSecurityException(val failure: DeviceSecurityFailure) : Exception(failure.userMessage)
