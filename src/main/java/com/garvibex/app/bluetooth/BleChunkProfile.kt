package com.garvibex.app.bluetooth

/** 一帧拆成多次写入时每次的字节数。 */
enum class BleChunkProfile(val chunkSize: Int) {
    LEGACY_160(160),
    ONE_PAO_V010(20),
}
