/*
 * Abstract string key-value store for saved key records. write takes a batch of entries, and write
 * and remove both report success.
 */
package com.garvibex.app.bluetooth

/** 钥匙档案的持久化（按键名存字符串）。 */
interface BleManagedKeyStorage {
    fun keys(): Set<String>
    fun read(key: String): String?
    fun write(values: Map<String, String>): Boolean
    fun remove(key: String): Boolean
}
