package com.garvibex.app.bluetooth

/** 车端下发的重连凭据。 */
data class BleReconnectCredential(val value: String)
