/*
 * Keeps the driver's sound and vibration notification switches in private SharedPreferences. init
 * must run first: until then both reads return true and save does nothing.
 */
package com.syrania.youxiaojiang.driver.data.store

import android.content.Context
import android.content.SharedPreferences

object DriverNotificationPreferenceStore {
    private const val PREF = "yxj_driver_notification_pref"
    private const val KEY_SOUND = "soundEnabled"
    private const val KEY_VIBRATE = "vibrateEnabled"

    /**
     * Volatile so that an init on one thread is seen by readers on other threads.
     */
    @Volatile
    private var preferences: SharedPreferences? = null

    fun init(ctx: Context) {
        preferences = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    fun soundEnabled(): Boolean = preferences?.getBoolean(KEY_SOUND, true) ?: true

    fun vibrateEnabled(): Boolean = preferences?.getBoolean(KEY_VIBRATE, true) ?: true

    fun save(soundEnabled: Boolean, vibrateEnabled: Boolean) {
        preferences?.edit()?.putBoolean(KEY_SOUND, soundEnabled)?.putBoolean(KEY_VIBRATE, vibrateEnabled)?.apply()
    }
}
