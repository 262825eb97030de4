/*
 * Wraps the one SharedPreferences file init opens under a fixed name, the file the example's kept
 * helper reads. Writes use apply: visible to readers at once, written to disk in the background.
 */
package com.evvoro.slocksdk.dal

import android.content.Context
import android.content.SharedPreferences

/**
 * Strings kept on the phone, in the app's SharedPreferences.
 */
internal class LocalStorage private constructor(private val preferences: SharedPreferences) {
    companion object {
        fun init(context: Context): LocalStorage {
            return LocalStorage(context.getSharedPreferences("evvoro-slocksdk", Context.MODE_PRIVATE))
        }
    }

    /**
     * Returns "" when nothing is kept under the key.
     */
    fun getItem(key: String): String = preferences.getString(key, "") ?: ""

    fun saveItem(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun removeItem(key: String) {
        preferences.edit().remove(key).apply()
    }
}
