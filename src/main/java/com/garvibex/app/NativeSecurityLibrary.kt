/*
 * Checks that a native library file is an ELF binary built for the running process's bit width
 * before it is used.
 */
package com.garvibex.app

import java.io.File
import java.io.FileInputStream
import java.io.IOException

object NativeSecurityLibrary {
    /** 检查库文件的 ELF 头（魔数与 EI_CLASS）是否与当前进程位数一致，不一致则抛出。 */
    @Throws(IOException::class)
    fun requireCompatible(library: File, is64BitProcess: Boolean) {
        // These are the ELF EI_CLASS values: 1 means 32-bit and 2 means 64-bit.
        val exactClass = if (is64BitProcess) 2 else 1
        // A missing file, a short read, a wrong magic or a wrong class all give false.
        val compatible = library.isFile && FileInputStream(library).use { input ->
            val header = ByteArray(20)
            input.read(header) == header.size &&
                header.take(4) == listOf<Byte>(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte()) &&
                header[4].toInt() == exactClass
        }
        if (!compatible) throw DeviceSecurityException(DeviceSecurityFailure.UNSUPPORTED_ABI)
    }
}
