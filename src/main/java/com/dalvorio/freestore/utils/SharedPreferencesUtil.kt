/*
 * Thin wrappers over Android SharedPreferences: each call opens the named file in private mode and
 * then reads or writes one key. Writes use apply, so they reach disk in the background, while a
 * read right after a save already sees the new value. A missing string reads as null and a missing
 * boolean as false.
 */
package com.dalvorio.freestore.utils

import android.content.Context
import android.content.SharedPreferences

object SharedPreferencesUtil {

    private fun sp(context: Context, fileName: String): SharedPreferences =
            context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    fun saveStr(context: Context, fileName: String, key: String, value: String) {
        sp(context, fileName).edit().putString(key, value).apply()
    }

    fun getStr(context: Context, fileName: String, key: String): String? = sp(context, fileName).getString(key, null)

    fun saveBoolean(context: Context, fileName: String, key: String, value: Boolean) {
        sp(context, fileName).edit().putBoolean(key, value).apply()
    }

    fun getBoolean(context: Context, fileName: String, key: String): Boolean = sp(context, fileName).getBoolean(key, false)

    fun clear(context: Context, fileName: String) {
        sp(context, fileName).edit().clear().apply()
    }
}
