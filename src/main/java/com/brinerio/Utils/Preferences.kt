/*
 * Wraps one SharedPreferences file opened by name and mode: reads give defValue for a missing key,
 * and writes take effect only when the caller applies or commits the returned editor.
 */
package com.brinerio.Utils

import android.content.Context
import android.content.SharedPreferences

class Preferences(context: Context, name: String, mode: Int) {
    private val preferences: SharedPreferences = context.getSharedPreferences(name, mode)

    fun getString(key: String, defValue: String): String? = preferences.getString(key, defValue)

    /** The caller applies the returned editor. */
    fun putString(key: String, value: String): SharedPreferences.Editor = preferences.edit().putString(key, value)
}
