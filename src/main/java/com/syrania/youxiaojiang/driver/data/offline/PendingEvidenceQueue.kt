/*
 * Stores captured evidence records as two JSON lists in one SharedPreferences file: pending
 * uploads and failed ones. It also schedules a WorkManager job to upload the pending list. Every
 * read and write runs inside transaction, which holds the shared persistence lock and loads both
 * lists into a thread-local batch. Actions read and replace lists through loadListUnlocked and
 * saveListUnlocked, and both lists are written back together only if something changed and the
 * captured session still matches. Records are matched by ownerUid, with legacy records (ownerUid
 * <= 0) handled by dedicated methods, and image files are deleted only after the transaction has
 * returned.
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
import com.syrania.youxiaojiang.driver.data.model.DriverRequestId
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * 离线凭证队列。
 * 待补传与失败凭证保存在本地，联网后由 EvidenceSyncWorker 补传。
 */

object PendingEvidenceQueue {

    /**
     * Both list keys live in this one preferences file and are always written as a pair, so the
     * pending and failed lists cannot drift apart on disk.
     */
    private const val PREF = "yxj_driver_offline_queue"
    private const val KEY_EVIDENCE = "pending_evidence"
    private const val KEY_FAILED_EVIDENCE = "failed_evidence"
    /**
     * With APPEND_OR_REPLACE, repeated schedule calls chain onto the existing sync work under this
     * name instead of starting a parallel run.
     */
    private const val UNIQUE_WORK = "yxj_pending_evidence_sync"
    /**
     * Thread-local so a nested transaction on the same thread reuses the outer batch; other
     * threads are kept out by the lock, not by this field.
     */
    private val activeBatch = ThreadLocal<QueueBatch?>()
    /**
     * dirty is set only by saveListUnlocked; a transaction whose action only reads leaves it false
     * and never writes to preferences.
     */
    private data class QueueBatch(var pending: List<PendingEvidence>, var failed: List<PendingEvidence>, var dirty: Boolean = false)

    /**
     * Raised when stored data cannot be read; the exception aborts before any write, so the raw
     * stored value stays as it was.
     */
    private val integrityMessage = "离线凭证数据异常，原始记录已保留，请重试或联系支持"

    fun enqueue(ctx: Context, item: PendingEvidence) {
        val app = ctx.applicationContext
        // The item is stamped with the current owner. At most one item is kept per owner, task and
        // type; a newer capture replaces a same-id entry and an older capture in both lists.
        val superseded = transaction(ctx, EnqueueReplacedAction(item, app))
        // Files of replaced entries are deleted only after the transaction committed, and a path
        // shared with the new item is kept.
        superseded.forEach { old ->
            old.localImagePath?.takeIf { it != item.localImagePath }?.let { path -> runCatching { File(path).delete() } }
        }
        // Scheduling happens whether or not anything was replaced.
        schedule(app)
    }

    fun load(ctx: Context, ownerUid: Long? = OfflineQueuePersistence.currentOwnerUidOrNull()): List<PendingEvidence> {
        // With no owner it returns an empty list without reading storage.
        if (ownerUid == null) return emptyList()
        // Exact owner match, so legacy entries with ownerUid <= 0 never appear here for a
        // signed-in owner.
        return transaction(ctx) { loadListUnlocked(ctx, KEY_EVIDENCE).filter { it.ownerUid == ownerUid } }
    }

    /** Legacy items (ownerUid <= 0) are included, and legacy failed ones promoted, for the ownership check. */
    internal fun loadForSync(ctx: Context, ownerUid: Long): List<PendingEvidence> =
        transaction(ctx, LoadForSyncLambda(ctx, ownerUid))

    /**
     * Moves legacy pending entries with this id into the failed list, stamped with the given owner
     * and with no image path. Their files are then deleted after commit, so the failed copy
     * carries no image.
     */
    internal fun quarantineLegacyForRephoto(ctx: Context, id: Long, ownerUid: Long): Boolean {
        // Fails before any storage access, so no legacy entry is assigned to an invalid owner.
        require(ownerUid > 0L) { "离线凭证归属无效" }
        val app = ctx.applicationContext
        val removed = transaction(ctx) {
            val pending = loadListUnlocked(app, KEY_EVIDENCE)
            // Only legacy entries match; an owned entry with the same id stays pending.
            val (legacy, kept) = pending.partition { it.id == id && it.ownerUid <= 0L }
            if (legacy.isNotEmpty()) {
                saveListUnlocked(app, KEY_EVIDENCE, kept)
                saveListUnlocked(
                    app,
                    KEY_FAILED_EVIDENCE,
                    loadListUnlocked(app, KEY_FAILED_EVIDENCE) + legacy.map { it.copy(ownerUid = ownerUid, localImagePath = null) }
                )
            }
            legacy
        }
        removed.forEach { old -> old.localImagePath?.let { path -> runCatching { File(path).delete() } } }
        // True when at least one legacy entry was moved.
        return removed.isNotEmpty()
    }

    internal fun discardLegacy(ctx: Context, id: Long): Boolean {
        val app = ctx.applicationContext
        val removed = transaction(ctx) {
            val pending = loadListUnlocked(app, KEY_EVIDENCE)
            // Same selection as quarantine, but matched entries are dropped rather than moved to
            // the failed list.
            val (legacy, kept) = pending.partition { it.id == id && it.ownerUid <= 0L }
            // No write when nothing matched, so a missing id leaves storage untouched.
            if (legacy.isNotEmpty()) saveListUnlocked(app, KEY_EVIDENCE, kept)
            legacy
        }
        removed.forEach { old -> old.localImagePath?.let { path -> runCatching { File(path).delete() } } }
        return removed.isNotEmpty()
    }

    fun failed(
        ctx: Context,
        ownerUid: Long? = OfflineQueuePersistence.currentOwnerUidOrNull()
    ): List<PendingEvidence> = ownerUid?.let { uid ->
        transaction(ctx) { loadListUnlocked(ctx, KEY_FAILED_EVIDENCE).filter { it.ownerUid == uid } }
    } ?: emptyList()

    fun failedCount(
        ctx: Context,
        ownerUid: Long? = OfflineQueuePersistence.currentOwnerUidOrNull()
    ): Int = failed(ctx, ownerUid).size

    fun retryFailed(
        ctx: Context,
        id: Long,
        ownerUid: Long = OfflineQueuePersistence.requireCurrentOwnerUid()
    ): Boolean {
        // Moves one failed entry back to pending with lastError cleared and attempts kept. Any
        // pending entry with the same owner, task and type is replaced.
        val app = ctx.applicationContext
        var removedPath: String? = null
        var superseded = emptyList<PendingEvidence>()
        val restored = transaction(ctx) {
            val failed = loadListUnlocked(app, KEY_FAILED_EVIDENCE)
            // Returning false here leaves the batch clean, so nothing is written and no sync is
            // scheduled.
            val target = failed.firstOrNull { it.id == id && it.ownerUid == ownerUid } ?: return@transaction false
            val pending = loadListUnlocked(app, KEY_EVIDENCE)
            val (old, kept) = pending.partition {
                it.ownerUid == ownerUid && it.taskId == target.taskId && it.type == target.type
            }
            // Captured outside the lambda so the later file cleanup can skip a path the restored
            // entry still uses.
            removedPath = target.localImagePath
            superseded = old
            saveListUnlocked(app, KEY_FAILED_EVIDENCE, failed.filterNot { it.id == id && it.ownerUid == ownerUid })
            saveListUnlocked(app, KEY_EVIDENCE, kept + target.copy(lastError = null))
            true
        }
        // Deleted after commit; for example, if a superseded pending entry and the restored entry
        // share one image path, that file survives.
        superseded.forEach { old -> old.localImagePath?.takeIf { it != removedPath }?.let { runCatching { File(it).delete() } } }
        if (restored) schedule(app)
        return restored
    }

    /**
     * 把上报失败的拍摄凭证存入失败列表，替换同一归属、订单和动作的旧记录，返回其 id。
     */
    fun preserveFailedCapture(ctx: Context, item: PendingEvidence, error: String): Long {
        val app = ctx.applicationContext
        // The stored copy is stamped with the current owner whatever ownerUid the incoming item
        // carries.
        val ownerUid = OfflineQueuePersistence.requireCurrentOwnerUid()
        // Attempts rise by one (2 becomes 3) and only the first 160 characters of the error are
        // kept.
        val failedItem = item.copy(ownerUid = ownerUid, attempts = item.attempts + 1, lastError = error.take(160))
        val superseded = transaction(ctx) {
            val failed = loadListUnlocked(app, KEY_FAILED_EVIDENCE)
            // Matches the same id or the same task and type. For example, a failed id 5 for task 9
            // "pickup" is replaced by a new id 7 for task 9 "pickup".
            val (old, kept) = failed.partition {
                it.ownerUid == ownerUid &&
                    (it.id == failedItem.id || (it.taskId == failedItem.taskId && it.type == failedItem.type))
            }
            saveListUnlocked(app, KEY_FAILED_EVIDENCE, kept + failedItem)
            old
        }
        superseded.forEach { old ->
            old.localImagePath?.takeIf { it != failedItem.localImagePath }?.let { runCatching { File(it).delete() } }
        }
        // The id comes from the item itself, so callers can find the failed entry again with it.
        return failedItem.id
    }

    fun discardFailed(
        ctx: Context,
        id: Long,
        ownerUid: Long = OfflineQueuePersistence.requireCurrentOwnerUid()
    ): Boolean {
        val app = ctx.applicationContext
        val removed: PendingEvidence = transaction(ctx) {
            val failed = loadListUnlocked(app, KEY_FAILED_EVIDENCE)
            val target = failed.firstOrNull { it.id == id && it.ownerUid == ownerUid }
            if (target != null) {
                saveListUnlocked(app, KEY_FAILED_EVIDENCE, failed.filterNot { it.id == id && it.ownerUid == ownerUid })
            }
            target
        } ?: return false
        // The image file is removed only after the list without it has been committed.
        removed.localImagePath?.let { path -> runCatching { File(path).delete() } }
        return true
    }

    /**
     * 删除同一归属、订单和动作的失败凭证及其图片文件。
     */
    fun discardFailedForTask(
        ctx: Context,
        taskId: Long,
        type: String,
        ownerUid: Long = OfflineQueuePersistence.requireCurrentOwnerUid()
    ) {
        val app = ctx.applicationContext
        val removed = transaction(ctx) {
            val failed = loadListUnlocked(app, KEY_FAILED_EVIDENCE)
            // Matches every failed entry of this owner, task and type, so more than one can be
            // removed.
            val (matched, kept) = failed.partition { it.ownerUid == ownerUid && it.taskId == taskId && it.type == type }
            // Skipping the save when nothing matched keeps the batch clean and avoids a write.
            if (matched.isNotEmpty()) saveListUnlocked(app, KEY_FAILED_EVIDENCE, kept)
            matched
        }
        removed.forEach { item ->
            item.localImagePath?.let { path -> runCatching { File(path).delete() } }
        }
    }

    fun count(
        ctx: Context,
        ownerUid: Long? = OfflineQueuePersistence.currentOwnerUidOrNull()
    ): Int = load(ctx, ownerUid).size

    internal fun findPending(ctx: Context, id: Long, ownerUid: Long): PendingEvidence? =
        transaction(ctx) { loadListUnlocked(ctx, KEY_EVIDENCE).firstOrNull { it.id == id && it.ownerUid == ownerUid } }

    fun remove(ctx: Context, id: Long, ownerUid: Long = OfflineQueuePersistence.requireCurrentOwnerUid()) {
        val app = ctx.applicationContext
        transaction(ctx) {
            val pending = loadListUnlocked(app, KEY_EVIDENCE)
            // Only the pending list changes here; the entry's image file is left on disk.
            val kept = pending.filterNot { it.id == id && it.ownerUid == ownerUid }
            // The size check avoids marking the batch dirty when the id was not present.
            if (kept.size != pending.size) saveListUnlocked(app, KEY_EVIDENCE, kept)
        }
    }

    fun update(ctx: Context, item: PendingEvidence, ownerUid: Long = item.ownerUid) {
        // Both the explicit owner and the item's own owner must be positive and equal before
        // anything is read.
        require(ownerUid > 0L && item.ownerUid == ownerUid) { "离线凭证归属无效" }
        val app = ctx.applicationContext
        transaction(ctx) {
            val pending = loadListUnlocked(app, KEY_EVIDENCE)
            // Replaces the entry with matching id and owner; when none matches the list is saved
            // unchanged, which still counts as a write.
            saveListUnlocked(app, KEY_EVIDENCE, pending.map { if (it.id == item.id && it.ownerUid == ownerUid) item else it })
        }
    }

    fun recordRetryFailure(ctx: Context, id: Long, ownerUid: Long, error: String) {
        require(ownerUid > 0L) { "离线凭证归属无效" }
        val app = ctx.applicationContext
        transaction(ctx) {
            val pending = loadListUnlocked(app, KEY_EVIDENCE)
            saveListUnlocked(app, KEY_EVIDENCE, pending.map {
                // Attempts rise by one and the error is cut to 160 characters; an entry that is
                // not found leaves the list's contents unchanged.
                if (it.id == id && it.ownerUid == ownerUid) it.copy(attempts = it.attempts + 1, lastError = error.take(160)) else it
            })
        }
    }

    fun clearExpiredReceiptForRetry(ctx: Context, id: Long, ownerUid: Long, error: String) {
        require(ownerUid > 0L) { "离线凭证归属无效" }
        val app = ctx.applicationContext
        transaction(ctx) {
            val pending = loadListUnlocked(app, KEY_EVIDENCE)
            saveListUnlocked(app, KEY_EVIDENCE, pending.map {
                if (it.id == id && it.ownerUid == ownerUid) {
                    // Clears the stored upload URL and receipt token while keeping the local image
                    // path, so the entry no longer carries an upload result.
                    it.copy(uploadedUrl = null, uploadReceiptToken = null, lastError = error.take(160))
                } else {
                    it
                }
            })
        }
    }

    fun markFailedById(ctx: Context, id: Long, ownerUid: Long, error: String) {
        require(ownerUid > 0L) { "离线凭证归属无效" }
        val app = ctx.applicationContext
        // Same-id and same business-key failed entries are replaced; the owner keeps at most 50.
        transaction(ctx, MarkFailedByIdLambda(app, error.take(160), ownerUid, id))
    }

    /**
     * Moves an entry from pending to failed in one batch: the same id is removed from both lists
     * and the updated copy is appended.
     */
    fun markFailed(ctx: Context, item: PendingEvidence, error: String, ownerUid: Long = item.ownerUid) {
        require(ownerUid > 0L && item.ownerUid == ownerUid) { "离线凭证归属无效" }
        val app = ctx.applicationContext
        transaction(ctx) {
            val pending = loadListUnlocked(app, KEY_EVIDENCE)
            saveListUnlocked(app, KEY_EVIDENCE, pending.filterNot { it.id == item.id && it.ownerUid == ownerUid })
            val failed = loadListUnlocked(app, KEY_FAILED_EVIDENCE).filterNot { it.id == item.id && it.ownerUid == ownerUid }
            // Unlike preserveFailedCapture, entries with the same task and type but a different id
            // are kept.
            saveListUnlocked(app, KEY_FAILED_EVIDENCE, failed + item.copy(attempts = item.attempts + 1, lastError = error.take(160)))
        }
    }

    internal fun validate(ctx: Context, expectedSession: DriverAccountSession? = null) {
        // Runs inside a transaction, so even with no session both lists are parsed and corrupt
        // data raises an integrity exception; nothing is written.
        transaction(ctx) {
            if (expectedSession != null && !TokenStore.matches(expectedSession)) {
                throw OfflineQueueAccountChangedException("账号已变化，凭证未修改，请重新进入")
            }
        }
    }

    /**
     * Schedules a sync for the given session only; false when it is logged out or no longer current.
     */
    fun requestProcessing(ctx: Context, identity: DriverAccountSession): Boolean =
        synchronized(OfflineQueuePersistence.lock) {
            // The lock is the same monitor transaction uses, and JVM monitors are reentrant, so
            // validate and schedule can run while it is held. The session check and the scheduling
            // cannot interleave with another queue write.
            if (!identity.loggedIn || !TokenStore.matches(identity)) return@synchronized false
            validate(ctx, identity)
            schedule(ctx)
            true
        }

    internal suspend fun <T> withValidatedQueues(
        ctx: Context,
        expectedSession: DriverAccountSession,
        isCurrent: () -> Boolean = { true },
        action: suspend () -> T
    ): T {
        // Checked before and after the action; the action itself runs without the lock.
        if (!isCurrent()) throw OfflineQueueAccountChangedException("页面已关闭，凭证已保留，请重新进入")
        validate(ctx, expectedSession)
        val result = action()
        // If the page closed or the account changed during the action, the result is discarded and
        // an exception is thrown, though the action's own effects remain.
        if (!isCurrent()) throw OfflineQueueAccountChangedException("页面已关闭，凭证已保留，请重新进入")
        validate(ctx, expectedSession)
        return result
    }

    internal fun completeSync(ctx: Context, item: PendingEvidence, expectedSession: DriverAccountSession) {
        // Holding the lock across validation, removal and file deletion makes the three one step
        // for other queue callers.
        synchronized(OfflineQueuePersistence.lock) {
            validate(ctx, expectedSession)
            val removed = transaction(ctx) {
                val pending = loadListUnlocked(ctx, KEY_EVIDENCE)
                // Falls back to the passed item when the entry is already gone, so its image path
                // is still used for cleanup.
                val current = pending.firstOrNull { it.id == item.id && it.ownerUid == item.ownerUid } ?: item
                saveListUnlocked(ctx, KEY_EVIDENCE, pending.filterNot { it.id == item.id && it.ownerUid == item.ownerUid })
                current
            }
            // The file is deleted only if the session still matches after the list was committed.
            if (TokenStore.matches(expectedSession)) removed.localImagePath?.let(::File)?.delete()
        }
    }

    /**
     * Runs only with a connected network; retries back off exponentially from 30 seconds.
     */
    fun schedule(ctx: Context): Operation = WorkManager.getInstance(ctx.applicationContext).enqueueUniqueWork(
        UNIQUE_WORK, ExistingWorkPolicy.APPEND_OR_REPLACE,
        OneTimeWorkRequest.Builder(EvidenceSyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
    )

    /** 嵌套调用复用当前批次；最外层在账号未变化时把两个列表一次写回。 */
    private fun <T> transaction(ctx: Context, action: () -> T): T = synchronized(OfflineQueuePersistence.lock) {
        // A nested call runs against the outer batch; its saves mark the outer batch dirty and are
        // written by the outermost call.
        if (activeBatch.get() != null) return@synchronized action()
        // The session is captured before reading; if it changed by commit time, an exception is
        // thrown and the whole batch is discarded.
        val expected = TokenStore.captureSession()
        val batch = QueueBatch(
            pending = readListFromPreferences(ctx, KEY_EVIDENCE),
            failed = readListFromPreferences(ctx, KEY_FAILED_EVIDENCE)
        )
        activeBatch.set(batch)
        try {
            val result = action()
            // Example: retryFailed saves both lists, dirty becomes true, and both are written in
            // one writePair call.
            if (batch.dirty) {
                if (!TokenStore.matches(expected)) throw OfflineQueueAccountChangedException("账号已变化，凭证未修改，请重新进入")
                OfflineQueuePersistence.writePair(ctx, PREF, KEY_EVIDENCE, encodeList(batch.pending), KEY_FAILED_EVIDENCE, encodeList(batch.failed))
            }
            result
        } finally {
            // Cleared even on exception, so the next call on this thread starts a fresh batch
            // instead of reusing stale lists.
            activeBatch.remove()
        }
    }

    private fun readListFromPreferences(ctx: Context, key: String): List<PendingEvidence> {
        val app = ctx.applicationContext
        // A missing key reads as an empty array; a value that is not a string is treated as
        // corrupt rather than ignored.
        val raw = app.getSharedPreferences(PREF, Context.MODE_PRIVATE).all[key]?.let { it as? String ?: throw OfflineQueueIntegrityException(integrityMessage) } ?: "[]"
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { toPendingEvidence(arr.getJSONObject(it)) }.sortedBy { it.createdAt }
        }.onFailure { throw if (it is Error) it else OfflineQueueIntegrityException(integrityMessage) }.getOrThrow()
    }

    /**
     * Inside a batch this returns the batch's current list, including unsaved changes; outside one
     * it reads preferences directly without taking the lock.
     */
    internal fun loadListUnlocked(ctx: Context, key: String): List<PendingEvidence> {
        activeBatch.get()?.let { return when (key) {
            KEY_EVIDENCE -> it.pending
            KEY_FAILED_EVIDENCE -> it.failed
            else -> throw OfflineQueueIntegrityException("离线凭证记录位置异常")
        } }
        return readListFromPreferences(ctx, key)
    }

    internal fun saveListUnlocked(ctx: Context, key: String, items: List<PendingEvidence>) {
        // Saving is only possible inside a transaction, since only transaction writes the batch to
        // storage.
        val batch = activeBatch.get() ?: throw OfflineQueueStateException("离线凭证保存上下文已失效")
        when (key) {
            KEY_EVIDENCE -> batch.pending = items
            KEY_FAILED_EVIDENCE -> batch.failed = items
            else -> throw OfflineQueueIntegrityException("离线凭证记录位置异常")
        }
        batch.dirty = true
    }

    /**
     * Entries are written in list order; readListFromPreferences re-sorts them by createdAt on the
     * next read.
     */
    private fun encodeList(list: List<PendingEvidence>): String = JSONArray().apply { list.forEach { put(toJson(it)) } }.toString()

    private fun toJson(evidence: PendingEvidence) = JSONObject()
        .put("id", evidence.id)
        .put("ownerUid", evidence.ownerUid)
        .put("taskId", evidence.taskId)
        .put("type", evidence.type)
        .put("requestId", evidence.requestId)
        .put("localImagePath", evidence.localImagePath)
        .put("uploadedUrl", evidence.uploadedUrl)
        .put("uploadReceiptToken", evidence.uploadReceiptToken)
        .put("lat", evidence.lat)
        .put("lng", evidence.lng)
        .put("locationCapturedAt", evidence.locationCapturedAt)
        .put("locationAccuracyMeters", evidence.locationAccuracyMeters.takeIf { it.isFinite() } ?: JSONObject.NULL)
        .put("mockLocation", evidence.mockLocation)
        .put("evidenceCapturedAt", evidence.evidenceCapturedAt)
        .put("remark", evidence.remark)
        .put("codCollected", evidence.codCollected)
        .put("codReceivedAmount", evidence.codReceivedAmount)
        .put("codCollectionReference", evidence.codCollectionReference)
        .put("createdAt", evidence.createdAt)
        .put("attempts", evidence.attempts)
        .put("lastError", evidence.lastError)

    /**
     * Missing fields get defaults: ownerUid 0 marks the entry as legacy, mockLocation defaults to
     * true, and evidenceCapturedAt falls back to createdAt. A missing requestId gets a new id on
     * every read until the list is written again. A missing createdAt takes the current time,
     * which also affects the sort order.
     */
    private fun toPendingEvidence(obj: JSONObject) = PendingEvidence(
        id = obj.optLong("id"),
        ownerUid = obj.optLong("ownerUid", 0L),
        taskId = obj.optLong("taskId"),
        type = obj.optString("type"),
        requestId = obj.optNullableString("requestId")?.let { DriverRequestId.normalize(it) } ?: DriverRequestId.newId(),
        localImagePath = obj.optNullableString("localImagePath"),
        uploadedUrl = obj.optNullableString("uploadedUrl"),
        uploadReceiptToken = obj.optNullableString("uploadReceiptToken"),
        lat = obj.optDouble("lat", 0.0),
        lng = obj.optDouble("lng", 0.0),
        locationCapturedAt = obj.optLong("locationCapturedAt", 0L),
        locationAccuracyMeters = obj.optDouble("locationAccuracyMeters", Double.NaN).toFloat(),
        mockLocation = obj.optBoolean("mockLocation", true),
        evidenceCapturedAt = obj.optLong("evidenceCapturedAt", obj.optLong("createdAt", 0L)),
        remark = obj.optNullableString("remark"),
        codCollected = obj.optBoolean("codCollected", false),
        codReceivedAmount = obj.optNullableString("codReceivedAmount"),
        codCollectionReference = obj.optNullableString("codCollectionReference"),
        createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
        attempts = obj.optInt("attempts", 0),
        lastError = obj.optNullableString("lastError")
    )

    /** 显式 null 与空白字符串都按空值处理。 */
    private fun JSONObject.optNullableString(name: String): String? =
        if (isNull(name)) null else optString(name).ifBlank { null }
}
