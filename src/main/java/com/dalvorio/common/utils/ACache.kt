/*
 * Stores Java-serialised values on disk, one file per key under cacheDir/ACache, with the key's
 * hashCode as the file name. put replaces any earlier file with that name and logs an IOException
 * instead of throwing it. getAsObject returns null when the file is missing or cannot be read or
 * deserialised.
 */
package com.dalvorio.common.utils

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * Disk cache: each key's value is serialised to its own file under the app's cache directory.
 */
class ACache private constructor(private val dir: File) {

    private fun file(key: String) = File(dir, key.hashCode().toString())

    fun put(key: String, value: Serializable) {
        try {
            ObjectOutputStream(FileOutputStream(file(key))).use { it.writeObject(value) }
        } catch (e: IOException) {
            LogUtil.e("ACache", e.toString())
        }
    }

    fun getAsObject(key: String): Any? {
        val file = file(key)
        if (!file.exists()) return null
        return try {
            ObjectInputStream(FileInputStream(file)).use { it.readObject() }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /**
         * The directory is created if needed. Each call returns a new instance over the same
         * directory, so all instances see the same files.
         */
        @JvmStatic
        fun get(context: Context): ACache = ACache(File(context.cacheDir, "ACache").apply { mkdirs() })
    }
}
