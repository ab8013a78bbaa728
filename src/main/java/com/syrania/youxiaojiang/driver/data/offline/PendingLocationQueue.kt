/*
 * Keeps a queue of location points that are waiting to be uploaded. Points from every account sit
 * together in one JSON array in shared preferences. Each change holds OfflineQueuePersistence.lock
 * while it loads the whole array, changes only the current owner's entries through
 * OfflineQueueOwnerPolicy, and writes everything back. enqueue first checks that the captured
 * session still matches, then schedules a unique LocationSyncWorker job that needs a network
 * connection. If the stored data has the wrong type or cannot be decoded, an
 * OfflineQueueIntegrityException is thrown before any save, so the stored data is left as it was.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.WorkManager
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object PendingLocationQueue {
    private const val PREF = "yxj_driver_offline_queue"
    private const val KEY_LOCATIONS = "pending_locations"
    private const val UNIQUE_WORK = "yxj_pending_location_sync"
    /**
     * This is a per-owner cap. The oldest points by timestamp are dropped first, so 500 stored
     * points plus one new point leaves the newest 500.
     */
    private const val MAX_POINTS = 500

    fun enqueue(
        ctx: Context,
        item: PendingLocationPoint,
        expectedSession: DriverAccountSession = TokenStore.captureSession(),
    ) {
        val safeContext = ctx.applicationContext
        synchronized(OfflineQueuePersistence.lock) {
            // The check runs inside the lock, so a logout or account switch after the session was
            // captured cannot file this point under a different account.
            if (!TokenStore.matches(expectedSession) || !expectedSession.loggedIn) {
                throw OfflineQueueAccountChangedException("账号已变化，未将原账号位置写入新账号")
            }
            val ownerUid = OfflineQueuePersistence.requireCurrentOwnerUid()
            val all = loadAllUnlocked(safeContext)
            // The new point is stamped with the current owner whatever its own ownerUid was. Other
            // owners' entries pass through replaceOwned unchanged.
            val next = (OfflineQueueOwnerPolicy.owned(all, ownerUid) { it.ownerUid } + item.copy(ownerUid = ownerUid))
                .sortedBy { it.timestamp }
                .takeLast(MAX_POINTS)
            saveAllUnlocked(safeContext, OfflineQueueOwnerPolicy.replaceOwned(all, ownerUid, next) { it.ownerUid })
        }
        // Scheduling runs after the write and outside the lock.
        schedule(safeContext)
    }

    fun load(ctx: Context, ownerUid: Long? = OfflineQueuePersistence.currentOwnerUidOrNull()): List<PendingLocationPoint> {
        // When no owner is signed in, storage is not read at all.
        if (ownerUid == null) return emptyList()
        return synchronized(OfflineQueuePersistence.lock) {
            OfflineQueueOwnerPolicy.owned(loadAllUnlocked(ctx.applicationContext), ownerUid) { it.ownerUid }
        }
    }

    fun count(ctx: Context, ownerUid: Long? = OfflineQueuePersistence.currentOwnerUidOrNull()): Int = load(ctx, ownerUid).size

    fun remove(ctx: Context, id: Long, ownerUid: Long = OfflineQueuePersistence.requireCurrentOwnerUid()) {
        val safeContext = ctx.applicationContext
        synchronized(OfflineQueuePersistence.lock) {
            val all = loadAllUnlocked(safeContext)
            // Only an entry that matches both the id and the owner is dropped. An unknown id
            // writes the list back unchanged.
            saveAllUnlocked(safeContext, all.filterNot { it.id == id && it.ownerUid == ownerUid })
        }
    }

    private fun loadAllUnlocked(ctx: Context): List<PendingLocationPoint> {
        val raw = try {
            ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_LOCATIONS, "[]").orEmpty()
        } catch (_: ClassCastException) {
            throw OfflineQueueIntegrityException("本机位置记录类型异常，原记录已保留，暂停补传")
        }
        return try {
            LocationQueueCodec.decode(raw)
        } catch (_: IllegalArgumentException) {
            throw OfflineQueueIntegrityException("本机位置记录无法完整读取，原记录已保留，暂停补传")
        }
    }

    fun schedule(ctx: Context): Operation {
        val request = OneTimeWorkRequest.Builder(LocationSyncWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE chains this request after any pending work with the same name. On
        // retry, the delay grows exponentially from 30 seconds.
        return WorkManager.getInstance(ctx.applicationContext)
            .enqueueUniqueWork(UNIQUE_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }

    private fun saveAllUnlocked(ctx: Context, items: List<PendingLocationPoint>) {
        val arr = JSONArray()
        items.forEach { arr.put(it.toJson()) }
        OfflineQueuePersistence.write(ctx, PREF, KEY_LOCATIONS, arr.toString())
    }

    /**
     * ownerUid is stored with each point, which lets one array hold the points of several
     * accounts.
     */
    private fun PendingLocationPoint.toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("ownerUid", ownerUid)
            .put("lat", lat)
            .put("lng", lng)
            .put("accuracy", accuracy)
            .put("speed", speed)
            .put("bearing", bearing)
            .put("altitude", altitude)
            .put("timestamp", timestamp)
            .put("mockLocation", mockLocation)
    }

}
