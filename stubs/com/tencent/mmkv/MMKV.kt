// Stand-in for MMKV, whose native library loads only on Android devices: key-value storage per
// id, kept in memory and written to a file under the app's files folder on every change.
// initialize() opens that folder anew, so every instance then reads the new app's files.
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class MMKV private constructor(private val id: String) {
    private val values: HashMap<String, Any>
        get() = stores.getOrPut(id) {
            val file = File(root, id)
            @Suppress("UNCHECKED_CAST")
            if (file.exists()) ObjectInputStream(file.inputStream()).use { it.readObject() as HashMap<String, Any> } else HashMap()
        }

    private fun put(key: String, value: Any): Boolean = synchronized(stores) {
        val all = values
        all[key] = value
        ObjectOutputStream(File(root, id).outputStream()).use { it.writeObject(all) }
        true
    }

    private inline fun <reified T> get(key: String, default: T): T = synchronized(stores) { values[key] as? T ?: default }

    fun encode(key: String, value: Boolean) = put(key, value)
    fun encode(key: String, value: Int) = put(key, value)
    fun encode(key: String, value: Long) = put(key, value)
    fun encode(key: String, value: String) = put(key, value)
    fun encode(key: String, value: Set<String>) = put(key, HashSet(value))

    fun decodeBool(key: String, default: Boolean = false) = get(key, default)
    fun decodeInt(key: String, default: Int = 0) = get(key, default)
    fun decodeLong(key: String, default: Long = 0L) = get(key, default)
    fun decodeString(key: String, default: String? = null): String? = get(key, default)
    fun decodeStringSet(key: String, default: Set<String>? = null): Set<String>? = get(key, default)

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private lateinit var root: File
        private val stores = HashMap<String, HashMap<String, Any>>()

        @JvmStatic fun initialize(context: Context): String = synchronized(stores) {
            root = File(context.filesDir, "mmkv").apply { mkdirs() }
            stores.clear()
            root.path
        }

        @JvmStatic fun mmkvWithID(id: String, mode: Int) = MMKV(id)
    }
}
