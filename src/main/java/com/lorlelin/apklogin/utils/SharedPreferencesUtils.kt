/*
 * Saves and reads strings by key in one private preferences file that every caller shares. apply()
 * makes a save visible to reads at once and writes it to disk in the background.
 */
package com.lorlelin.apklogin.utils

import android.content.Context

private const val PREFERENCES_NAME = "apklogin"

fun saveDataToSharedPreferences(context: Context, key: String, value: String) {
    context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
}

/**
 * Returns null when the key was never saved.
 */
fun loadDataStringFromSharedPreferences(context: Context, key: String): String? {
    return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, null)
}
