/*
 * Persists one install id in private SharedPreferences and creates it on first use; init must run
 * before getOrCreate, which otherwise throws.
 */
package com.syrania.youxiaojiang.driver.data.store

import android.content.Context

object InstallIdentityStore {
    private const val SP = "yxj_driver_install_identity"
    private const val KEY_ID = "installation_id"

    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    @Synchronized
    fun getOrCreate(): String {
        val context = checkNotNull(appContext) {
            "InstallIdentityStore is not initialized"
        }
        val sharedPreferences = context.getSharedPreferences(SP, Context.MODE_PRIVATE)
        // A stored value that fails validation is replaced by a new id rather than repaired.
        InstallIdentityPolicy.normalize(sharedPreferences.getString(KEY_ID, null))?.let { return it }

        val created = InstallIdentityPolicy.create()
        // commit writes synchronously, so a failed write throws instead of returning an id that
        // would differ on the next launch.
        check(sharedPreferences.edit().putString(KEY_ID, created).commit()) {
            "Failed to persist driver installation identity"
        }
        return created
    }
}
