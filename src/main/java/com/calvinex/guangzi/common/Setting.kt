package com.calvinex.guangzi.common

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings, kept in the same "login_setting" preferences that the screens and
 * BootReceiver read.
 */
object Setting {
    private fun preferences(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("login_setting", Context.MODE_PRIVATE)

    fun getBoolean(ctx: Context, key: String): Boolean {
        return preferences(ctx).getBoolean(key, false)
    }

    fun setBoolean(ctx: Context, key: String, value: Boolean) {
        preferences(ctx).edit().putBoolean(key, value).apply()
    }

    /**
     * A stored value kept within [min]..[max]. 0, also when nothing is stored, means "off" and
     * reads back as 0.
     */
    fun getInt(ctx: Context, key: String, min: Int, max: Int): Int {
        val value = preferences(ctx).getInt(key, 0)
        return if (value == 0) 0 else value.coerceIn(min, max)
    }

    fun setInt(ctx: Context, key: String, value: Int) {
        preferences(ctx).edit().putInt(key, value).apply()
    }
}
