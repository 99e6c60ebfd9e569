/*
 * Keeps string settings in memory and mirrors them to one properties file, which is loaded once
 * when the store is built; a missing file starts the store empty.
 */
package com.zaldalor.diagnostic.data

import java.io.File
import java.util.Properties

/** String values kept in a properties file; each change is written at once. */
class KeyValueStore(private val file: File) {
    private val values = Properties().apply { if (file.isFile) file.reader().use { load(it) } }

    fun get(key: String): String? = values.getProperty(key)

    fun put(key: String, value: String) {
        values.setProperty(key, value)
        file.parentFile?.mkdirs()
        // The whole file is rewritten on every put.
        file.writer().use { values.store(it, null) }
    }

    /** Forgets every value and deletes the file. */
    fun clear() {
        values.clear()
        file.delete()
    }
}
