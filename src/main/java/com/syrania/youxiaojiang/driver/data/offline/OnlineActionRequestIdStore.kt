/*
 * Stores request IDs in private preferences under an owner:task:action key and returns the stored
 * ID until clear removes it. Both methods are synchronized on the object, so the read-then-create
 * step cannot interleave with another call. clear deletes only when the stored ID matches the one
 * given, so a caller holding an older ID cannot remove a newer one.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context
import com.syrania.youxiaojiang.driver.data.model.DriverRequestId

/**
 * Keeps one durable request ID per owner, task and fulfillment action so that retries reuse it.
 */
internal object OnlineActionRequestIdStore {
    private const val PREFS = "driver_online_action_request_ids_v1"
    private val allowedActions = setOf("arrived", "pickup", "delivery")

    @Synchronized
    fun getOrCreate(context: Context, ownerUid: Long, taskId: Long, action: String): String {
        require(ownerUid > 0L) { "ownerUid must be positive" }
        require(taskId > 0L) { "taskId must be positive" }
        require(action in allowedActions) { "unsupported fulfillment action" }
        val preferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = key(ownerUid, taskId, action)
        // If the stored value cannot be read or fails normalization, the code falls through and a
        // fresh ID overwrites it.
        runCatching { preferences.getString(key, null) }.getOrNull()
            ?.let { DriverRequestId.normalize(it) }
            ?.let { return it }
        val created = DriverRequestId.newId()
        // The new ID is committed before it is returned; if the write fails, this throws instead
        // of handing out an ID that a retry would not find.
        check(preferences.edit().putString(key, created).commit()) {
            "failed to persist fulfillment request id"
        }
        return created
    }

    @Synchronized
    fun clear(context: Context, ownerUid: Long, taskId: Long, action: String, requestId: String) {
        // Invalid arguments are silently ignored here, whereas getOrCreate rejects them.
        if (ownerUid <= 0L || taskId <= 0L || action !in allowedActions) return
        val normalizedRequestId = DriverRequestId.normalize(requestId) ?: return
        val preferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = key(ownerUid, taskId, action)
        val stored = runCatching { preferences.getString(key, null) }.getOrNull()
        if (DriverRequestId.normalize(stored) == normalizedRequestId) {
            preferences.edit().remove(key).commit()
        }
    }

    /**
     * Example: owner 7, task 42 and action pickup give the key "7:42:pickup".
     */
    private fun key(ownerUid: Long, taskId: Long, action: String): String =
        "$ownerUid:$taskId:$action"
}
