/*
 * Persists the driver's offline task events in one private SharedPreferences file, split into
 * pending, failed, quarantine and integrity-blocker keys and scoped by account owner. Every read
 * and write runs under OfflineQueuePersistence.lock through the private "Unlocked" helpers, which
 * assume the caller already holds that lock; reading a list can itself commit a repair batch or
 * record new blockers. Mutations first check the expected session and any blocker for the owner,
 * then change state. After the lock is released they bump the revision flow and, for new or
 * requeued work, schedule a unique network-bound sync job.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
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
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Builds a top-level blocker whose id comes only from the source and a digest of the stored value,
 * with a fixed detectedAt, so finding the same bad value again yields an identical blocker; it
 * names no owner or task, and the reason is cut to 160 characters.
 */
fun stablePreferenceCorruptionBlocker(
    source: TaskEventQueueCorruptSource,
    storedValue: Any?,
    reason: String
): TaskEventQueueIntegrityBlocker {
    // The digest is kept on the blocker so resolution can later confirm the raw value has not
    // changed since detection.
    val digest = storedPreferenceValueDigest(storedValue)
    // The newline separates the source name from the digest, and the id keeps only the first 32
    // hex characters of the combined hash.
    val identitySource = "$source\n$digest"
    return TaskEventQueueIntegrityBlocker(
        id = "pref-corrupt:${sha256Hex(identitySource).take(32)}",
        source = source,
        ownerUid = null,
        taskId = null,
        reason = reason.take(160),
        detectedAt = 1L,
        sourceDigest = digest,
        topLevel = true
    )
}

fun storedPreferenceValueDigest(value: Any?): String {
    val representation = when (value) {
        null -> "missing"
        is String -> value
        is Set<*> -> value.javaClass.name + ":" +
            value.map { it.toString() }.sorted().joinToString("\u0000")
        else -> value.javaClass.name + ":" + value.toString()
    }
    return sha256Hex(representation)
}

/**
 * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters, two per byte.
 */
private fun sha256Hex(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }

/**
 * 待同步司机任务事件队列，按账号归属持久化在 SharedPreferences 中。
 */
object PendingTaskEventQueue {
    /**
     * One preferences file holds every queue key, which lets repair and resolution commit several
     * keys in a single edit.
     */
    private const val PREF = "yxj_driver_offline_queue"
    private const val KEY_EVENTS = "pending_task_events"
    private const val KEY_FAILED_EVENTS = "failed_task_events"
    private const val KEY_CORRUPT_EVENTS = "corrupt_task_events"
    /**
     * Serialized blocker list; while any blocker applies to an owner, that owner's task mutations
     * throw.
     */
    private const val KEY_INTEGRITY_BLOCKERS = "task_event_integrity_blockers"
    /**
     * Fixed unique work name, so every schedule call joins the same sync chain.
     */
    private const val UNIQUE_WORK = "yxj_pending_task_event_sync"
    private const val TAG = "DriverTaskQueue"
    /**
     * Backing counter for revision; only notifyChanged advances it, always after the lock is
     * released.
     */
    private val _revision = MutableStateFlow(0L)

    /**
     * 队列内容变更版本，每次变更后递增。
     */
    val revision: StateFlow<Long> = _revision.asStateFlow()

    /**
     * Adds an event for the expected session's owner, or the current owner when no session is
     * given; an event ownerUid of 0 is accepted and stamped, any other mismatch fails require. A
     * top-level corrupt pending list or an applicable blocker makes it throw before anything is
     * written.
     */
    fun enqueue(
        ctx: Context,
        item: PendingTaskEvent,
        expectedSession: DriverAccountSession? = null,
    ) {
        val app = ctx.applicationContext
        synchronized(OfflineQueuePersistence.lock) {
            // The session check comes first so nothing is written once the account has changed.
            requireExpectedSessionUnlocked(expectedSession)
            val owner = expectedSession?.ownerUid ?: OfflineQueuePersistence.requireCurrentOwnerUid()
            require(item.ownerUid == 0L || item.ownerUid == owner) { "离线任务归属无效" }
            requireNoIntegrityBlockerUnlocked(app, owner)
            val current = loadListUnlocked(app, KEY_EVENTS)
            if (current.topLevelCorrupt) throw OfflineQueueIntegrityException("待同步任务队列损坏，已停止写入并保留原始记录")
            // Checked again because the load just above may have committed new blockers for type
            // corruption or repair.
            requireNoIntegrityBlockerUnlocked(app, owner)
            val existing = current.events
            val stamped = item.copy(ownerUid = owner)
            // Dedupes only this owner's events plus the new one, and replaceOwned leaves other
            // owners' records in place. Example: an existing "arrived" for task 7 created at t=100
            // keeps its place and a new "arrived" for task 7 at t=200 is dropped, because the
            // earliest wins.
            val updated = dedupe(OfflineQueueOwnerPolicy.owned(existing, owner) { it.ownerUid } + stamped)
            saveListUnlocked(
                app,
                KEY_EVENTS,
                OfflineQueueOwnerPolicy.replaceOwned(existing, owner, updated) { it.ownerUid },
            )
        }
        // The Operation returned by schedule is not awaited here.
        notifyChanged()
        schedule(app)
    }

    /** 仅读取当前 ownerUid 的待同步事件；无会话时返回空。 */
    fun load(
        ctx: Context,
        ownerUid: Long? = OfflineQueuePersistence.currentOwnerUidOrNull(),
    ): List<PendingTaskEvent> {
        val owner = ownerUid ?: return emptyList()
        // The pending list's topLevelCorrupt flag is not checked, so a corrupt list yields
        // whatever events were decoded instead of throwing.
        return synchronized(OfflineQueuePersistence.lock) {
            OfflineQueueOwnerPolicy.owned(
                loadListUnlocked(ctx.applicationContext, KEY_EVENTS).events,
                owner,
            ) { it.ownerUid }
        }
    }

    /** 仅读取当前 ownerUid 的失败保留记录；无会话时返回空。 */
    fun failed(
        ctx: Context,
        ownerUid: Long? = OfflineQueuePersistence.currentOwnerUidOrNull(),
    ): List<PendingTaskEvent> {
        val owner = ownerUid ?: return emptyList()
        // Same as load: the failed list is read without checking topLevelCorrupt.
        return synchronized(OfflineQueuePersistence.lock) {
            OfflineQueueOwnerPolicy.owned(
                loadListUnlocked(ctx.applicationContext, KEY_FAILED_EVENTS).events,
                owner,
            ) { it.ownerUid }
        }
    }

    /**
     * 在同一锁内读取指定 ownerUid 的待同步、失败和完整性障碍快照。
     */
    internal fun loadSnapshot(
        ctx: Context,
        ownerUid: Long = OfflineQueuePersistence.requireCurrentOwnerUid(),
    ): TaskEventQueueSnapshot {
        val app = ctx.applicationContext
        // topLevelCorrupt is not checked for either list; blockers come from the whole index
        // filtered with appliesTo for this owner.
        return synchronized(OfflineQueuePersistence.lock) {
            TaskEventQueueSnapshot(
                pending = OfflineQueueOwnerPolicy.owned(
                    loadListUnlocked(app, KEY_EVENTS).events,
                    ownerUid,
                ) { it.ownerUid },
                failed = OfflineQueueOwnerPolicy.owned(
                    loadListUnlocked(app, KEY_FAILED_EVENTS).events,
                    ownerUid,
                ) { it.ownerUid },
                integrityBlockers = loadIntegrityBlockersUnlocked(app)
                    .filter { it.appliesTo(ownerUid) },
            )
        }
    }

    /**
     * UI-facing read that does not propagate OfflineQueueStateException: with no owner it returns
     * an empty snapshot, and a read failure becomes a single blocker so counters show a problem
     * instead of crashing.
     */
    internal fun snapshotForUi(
        ctx: Context,
        ownerUid: Long? = OfflineQueuePersistence.currentOwnerUidOrNull(),
    ): TaskEventQueueSnapshot {
        val owner = ownerUid ?: return TaskEventQueueSnapshot(
            pending = emptyList(),
            failed = emptyList(),
            integrityBlockers = emptyList(),
        )
        return try {
            loadSnapshot(ctx, owner)
        } catch (e: OfflineQueueStateException) {
            // The "queue-read-failure" blocker lives only in this snapshot; it is never saved and
            // cannot be resolved through the index.
            TaskEventQueueSnapshot(
                pending = emptyList(),
                failed = emptyList(),
                integrityBlockers = listOf(
                    TaskEventQueueIntegrityBlocker(
                        id = "queue-read-failure",
                        source = TaskEventQueueCorruptSource.PENDING,
                        ownerUid = owner,
                        taskId = null,
                        reason = e.message?.take(160) ?: "本机离线记录暂时无法安全读取",
                        detectedAt = System.currentTimeMillis(),
                    ),
                ),
            )
        }
    }

    /**
     * Failed records and blockers are summed, so 2 failed plus 1 blocker reports 3, and a read
     * failure reports at least 1.
     */
    fun failedCount(
        ctx: Context,
        ownerUid: Long? = OfflineQueuePersistence.currentOwnerUidOrNull(),
    ): Int {
        val snapshot = snapshotForUi(ctx, ownerUid)
        return snapshot.failed.size + snapshot.integrityBlockers.size
    }

    /**
     * Returns 0 after a read failure, because the fallback snapshot carries no pending events.
     */
    fun count(
        ctx: Context,
        ownerUid: Long? = OfflineQueuePersistence.currentOwnerUidOrNull(),
    ): Int = snapshotForUi(ctx, ownerUid).pending.size

    /**
     * Removes the event with this id through the complete transition. It checks blockers but not
     * the session, and it schedules no sync.
     */
    fun remove(
        ctx: Context,
        id: String,
        ownerUid: Long = OfflineQueuePersistence.requireCurrentOwnerUid(),
    ) {
        val app = ctx.applicationContext
        synchronized(OfflineQueuePersistence.lock) {
            requireNoIntegrityBlockerUnlocked(app, ownerUid)
            saveStateUnlocked(app, TaskEventQueueTransitions.complete(loadStateUnlocked(app, ownerUid), id, ownerUid))
        }
        notifyChanged()
    }

    /**
     * 终端任务权威成功应用属于一次原子状态变更。
     */
    fun completeAuthoritativeSuccess(
        ctx: Context,
        item: PendingTaskEvent,
        ownerUid: Long = item.ownerUid,
        expectedSession: DriverAccountSession? = null,
    ) {
        val app = ctx.applicationContext
        synchronized(OfflineQueuePersistence.lock) {
            requireExpectedSessionUnlocked(expectedSession)
            requireNoIntegrityBlockerUnlocked(app, ownerUid)
            val state = loadStateUnlocked(app, ownerUid)
            // saveStateUnlocked writes pending, failed and blockers in one commit, so the
            // transition lands whole or throws.
            saveStateUnlocked(
                app,
                TaskEventQueueTransitions.completeAuthoritativeSuccess(state, item, ownerUid),
            )
        }
        notifyChanged()
    }

    /**
     * Replaces the pending event with the same id and owner. With no match the list is unchanged
     * but still rewritten, and this path skips capacity compaction because it writes only the
     * pending key.
     */
    fun update(
        ctx: Context,
        item: PendingTaskEvent,
        ownerUid: Long = item.ownerUid,
        expectedSession: DriverAccountSession? = null,
    ) {
        // Rejects 0 and negative owners, so an event that was never stamped cannot be updated.
        require(ownerUid > 0L && item.ownerUid == ownerUid) { "离线任务归属无效" }
        val app = ctx.applicationContext
        synchronized(OfflineQueuePersistence.lock) {
            requireExpectedSessionUnlocked(expectedSession)
            requireNoIntegrityBlockerUnlocked(app, ownerUid)
            val current = loadListUnlocked(app, KEY_EVENTS)
            if (current.topLevelCorrupt) throw OfflineQueueIntegrityException("待同步任务队列损坏，已停止写入并保留原始记录")
            // Repeated for the same reason as in enqueue: the load may have added blockers.
            requireNoIntegrityBlockerUnlocked(app, ownerUid)
            saveListUnlocked(
                app,
                KEY_EVENTS,
                current.events.map { existing -> if (existing.id == item.id && existing.ownerUid == ownerUid) item else existing },
            )
        }
        notifyChanged()
    }

    /**
     * Moves the item into the failed list with the error through the fail transition; ownership
     * rules match update.
     */
    fun markFailed(
        ctx: Context,
        item: PendingTaskEvent,
        error: String,
        ownerUid: Long = item.ownerUid,
        expectedSession: DriverAccountSession? = null,
    ) {
        require(ownerUid > 0L && item.ownerUid == ownerUid) { "离线任务归属无效" }
        val app = ctx.applicationContext
        synchronized(OfflineQueuePersistence.lock) {
            requireExpectedSessionUnlocked(expectedSession)
            requireNoIntegrityBlockerUnlocked(app, ownerUid)
            val state = loadStateUnlocked(app, ownerUid)
            saveStateUnlocked(app, TaskEventQueueTransitions.fail(state, item, error, ownerUid))
        }
        notifyChanged()
    }

    /**
     * Records an item as failed for the current owner, whether or not it was ever pending. A
     * requestId that normalizes to null is replaced by a fresh id, and replaceMatchingAction is
     * passed to the transition. Returns the stored copy.
     */
    fun preserveFailed(ctx: Context, item: PendingTaskEvent, error: String): PendingTaskEvent {
        val app = ctx.applicationContext
        val owner = OfflineQueuePersistence.requireCurrentOwnerUid()
        val stamped = item.copy(
            ownerUid = owner,
            requestId = DriverRequestId.normalize(item.requestId) ?: DriverRequestId.newId(),
        )
        val stored = synchronized(OfflineQueuePersistence.lock) {
            requireNoIntegrityBlockerUnlocked(app, owner)
            val state = loadStateUnlocked(app, owner)
            val updated = TaskEventQueueTransitions.fail(state, stamped, error, owner, replaceMatchingAction = true)
            saveStateUnlocked(app, updated)
            // The lookup uses the transition result before saveStateUnlocked compacts it, and
            // first throws NoSuchElementException if no failed record for this task and owner
            // exists.
            updated.failed.first { it.taskId == stamped.taskId && it.ownerUid == owner }
        }
        notifyChanged()
        return stored
    }

    internal fun retryFailed(
        ctx: Context,
        id: String,
        ownerUid: Long = OfflineQueuePersistence.requireCurrentOwnerUid(),
        expectedSession: DriverAccountSession? = null,
    ): FailedTaskRetryResult {
        val app = ctx.applicationContext
        val transition = synchronized(OfflineQueuePersistence.lock) {
            requireExpectedSessionUnlocked(expectedSession)
            // A different current owner returns OWNER_MISMATCH without reading or writing storage.
            if (OfflineQueuePersistence.currentOwnerUidOrNull() != ownerUid) {
                FailedTaskRetryTransition(
                    state = TaskEventQueueState(emptyList(), emptyList()),
                    result = FailedTaskRetryResult.OWNER_MISMATCH,
                )
            } else {
                requireNoIntegrityBlockerUnlocked(app, ownerUid)
                TaskEventQueueTransitions.retryFailed(loadStateUnlocked(app, ownerUid), id, ownerUid)
                    .also { outcome ->
                        // 仅真正迁移时持久化。
                        if (outcome.result == FailedTaskRetryResult.REQUEUED) {
                            saveStateUnlocked(app, outcome.state)
                        }
                    }
            }
        }
        // Only REQUEUED changes storage, so only it bumps the revision; ALREADY_PENDING still
        // schedules so the existing pending copy gets a sync run.
        if (transition.result == FailedTaskRetryResult.REQUEUED) notifyChanged()
        if (
            transition.result == FailedTaskRetryResult.REQUEUED ||
            transition.result == FailedTaskRetryResult.ALREADY_PENDING
        ) schedule(app)
        return transition.result
    }

    /**
     * 仅当当前队列仍包含被重新核验的同一失败项，且恢复策略允许时才移除它。
     */
    internal fun discardFailedAfterAuthoritativeRefresh(
        ctx: Context,
        confirmation: FailedTaskDiscardConfirmation,
        currentAuthoritativeDigest: String,
    ): Boolean {
        // Owner checks run before taking the lock, so a switched account returns false without
        // touching storage.
        val owner = OfflineQueuePersistence.currentOwnerUidOrNull() ?: return false
        if (owner != confirmation.ownerUid) return false
        val app = ctx.applicationContext
        val discarded = synchronized(OfflineQueuePersistence.lock) {
            requireExpectedSessionUnlocked(confirmation.accountSession)
            requireNoIntegrityBlockerUnlocked(app, owner)
            var inspectedState = loadStateUnlocked(app, owner)
            // The candidate must still be in the current failed list; if it was retried or removed
            // in the meantime, nothing is discarded.
            val candidate = inspectedState.failed.firstOrNull {
                it.id == confirmation.failedEventId && it.ownerUid == owner
            } ?: return@synchronized false
            if (
                !FailedTaskRecoveryPolicy.permitsDiscard(
                    failedEvent = candidate,
                    confirmation = confirmation,
                    currentOwnerUid = owner,
                    currentAuthoritativeDigest = currentAuthoritativeDigest,
                    currentAccountSession = confirmation.accountSession,
                )
            ) return@synchronized false
            inspectedState = TaskEventQueueTransitions.discardFailed(
                inspectedState,
                candidate.id,
                owner,
            )
            // Discard and any capacity compaction commit together through saveStateUnlocked.
            saveStateUnlocked(app, inspectedState)
            true
        }
        if (discarded) notifyChanged()
        return discarded
    }

    /**
     * 重新核验后清除本机完整性障碍；顶层损坏还需原始存储值摘要仍匹配。
     */
    internal fun resolveIntegrityAfterAuthoritativeRefresh(
        ctx: Context,
        confirmation: TaskQueueIntegrityConfirmation,
        currentAuthoritativeDigest: String,
    ): Boolean {
        // As with discard, a missing or different owner returns false before the lock is taken.
        val owner = OfflineQueuePersistence.currentOwnerUidOrNull() ?: return false
        if (owner != confirmation.ownerUid) return false
        val app = ctx.applicationContext
        val resolved = synchronized(OfflineQueuePersistence.lock) {
            requireExpectedSessionUnlocked(confirmation.accountSession)
            val prefs = app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            val blockers = loadIntegrityBlockersUnlocked(app)
            // An unknown id returns false, and so does an overflow blocker that has no owner.
            val target = blockers.firstOrNull { it.id == confirmation.blockerId }
                ?.takeIf { !it.overflow || it.ownerUid != null }
                ?: return@synchronized false
            if (
                !TaskQueueIntegrityRecoveryPolicy.permitsResolve(
                    blocker = target,
                    confirmation = confirmation,
                    currentOwnerUid = owner,
                    currentAuthoritativeDigest = currentAuthoritativeDigest,
                    currentAccountSession = confirmation.accountSession,
                )
            ) return@synchronized false
            val edit = prefs.edit()
            // A top-level blocker resets its raw key only if a value is still stored there and it
            // still hashes to the digest recorded at detection; any change since then returns
            // false with nothing written.
            if (target.topLevel) {
                val key = storageKey(target.source)
                val stored = prefs.all[key] ?: return@synchronized false
                if (storedPreferenceValueDigest(stored) != target.sourceDigest) return@synchronized false
                // 明确恢复时将原始存储替换为空数组。
                edit.putString(key, "[]")
            }
            // For an INTEGRITY_INDEX blocker the reset above hit this same key, and the later put
            // wins within the edit, so the index ends up holding the remaining blockers.
            val nextBlockers = blockers.filterNot { it.id == target.id }
            edit.putString(KEY_INTEGRITY_BLOCKERS, TaskEventQueueIntegrityCodec.encode(nextBlockers))
            // Key reset and blocker removal commit together or not at all.
            OfflineQueuePersistence.commitOrThrow(edit, "离线损坏记录处理失败")
            true
        }
        if (resolved) notifyChanged()
        return resolved
    }

    /**
     * Refuses any state change if either list is top-level corrupt, and repeats the blocker check
     * because the two loads may have written new blockers.
     */
    private fun loadStateUnlocked(ctx: Context, ownerUid: Long): TaskEventQueueState {
        val pending = loadListUnlocked(ctx, KEY_EVENTS)
        val failed = loadListUnlocked(ctx, KEY_FAILED_EVENTS)
        if (pending.topLevelCorrupt || failed.topLevelCorrupt) {
            throw OfflineQueueIntegrityException("离线任务队列损坏，已停止状态变更并保留原始记录")
        }
        requireNoIntegrityBlockerUnlocked(ctx, ownerUid)
        return TaskEventQueueState(pending.events, failed.events)
    }

    /** 读取队列列表；存储类型异常时登记完整性障碍，损坏条目经修复计划隔离。 */
    private fun loadListUnlocked(ctx: Context, key: String): TaskEventQueueListRead {
        val prefs = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val rawValueRead = readStoredString(prefs, key, "[]")
        val existingCorrupt = readStoredString(prefs, KEY_CORRUPT_EVENTS, "[]")
        val integrityIndexRead = readStoredString(prefs, KEY_INTEGRITY_BLOCKERS, "[]")
        // A non-String index value gets a synthetic INTEGRITY_INDEX blocker and is flagged
        // indexCorrupt.
        val integrityIndex = if (integrityIndexRead.typeCorrupt) {
            TaskEventQueueIntegrityCodec.DecodeResult(
                items = listOf(
                    stablePreferenceCorruptionBlocker(
                        source = TaskEventQueueCorruptSource.INTEGRITY_INDEX,
                        storedValue = integrityIndexRead.storedValue,
                        reason = "离线损坏索引存储类型异常",
                    ),
                ),
                indexCorrupt = true,
            )
        } else {
            TaskEventQueueIntegrityCodec.decodeResult(integrityIndexRead.value)
        }
        // 损坏索引不改写，直接视为队列损坏。
        if (integrityIndex.indexCorrupt) {
            // The caller sees an empty, corrupt list, so enqueue, update and loadStateUnlocked all
            // throw.
            return TaskEventQueueListRead(events = emptyList(), topLevelCorrupt = true)
        }
        // Collects blockers for a non-String list value or a non-String quarantine value.
        val typeCorruptions = buildList {
            if (rawValueRead.typeCorrupt) {
                add(
                    stablePreferenceCorruptionBlocker(
                        source = corruptSource(key),
                        storedValue = rawValueRead.storedValue,
                        reason = "离线任务队列存储类型异常",
                    ),
                )
            }
            if (existingCorrupt.typeCorrupt) {
                add(
                    stablePreferenceCorruptionBlocker(
                        source = TaskEventQueueCorruptSource.QUARANTINE,
                        storedValue = existingCorrupt.storedValue,
                        reason = "离线隔离审计存储类型异常",
                    ),
                )
            }
        }
        // The type corruptions are merged into the index and committed before returning, so later
        // blocker checks see them; the bad original values themselves are left in place.
        if (typeCorruptions.isNotEmpty()) {
            val merged = TaskEventQueueRepairPolicy
                .mergeForStorage(integrityIndex.items, typeCorruptions)
            prefs.edit()
                .putString(KEY_INTEGRITY_BLOCKERS, TaskEventQueueIntegrityCodec.encode(merged))
                .let { OfflineQueuePersistence.commitOrThrow(it, "离线存储类型损坏索引保存失败") }
            return TaskEventQueueListRead(events = emptyList(), topLevelCorrupt = true)
        }
        // The plan gets the raw list together with the current quarantine and blocker values, and
        // returns the decoded events and the key updates to commit.
        val repair = TaskEventQueueRepairPolicy.plan(
            source = corruptSource(key),
            sourceKey = key,
            quarantineKey = KEY_CORRUPT_EVENTS,
            blockerKey = KEY_INTEGRITY_BLOCKERS,
            raw = rawValueRead.value,
            existingQuarantineRaw = existingCorrupt.value,
            existingBlockersRaw = integrityIndexRead.value,
        )
        // Skipped when the plan changes nothing, so a clean read does not write.
        if (repair.updates.isNotEmpty()) {
            // 修复批次作为一次提交落盘。
            TaskEventQueueRepairPolicy.requireCommitted(repair.updates) { updates ->
                prefs.edit().apply {
                    updates.forEach { (storageKey, encoded) -> putString(storageKey, encoded) }
                }.commit()
            }
            repair.decoded.corruptions.forEach { corrupt ->
                // 只记录元数据。
                Log.e(
                    TAG,
                    "已隔离损坏的离线任务记录 source=$key index=${corrupt.index} reason=${corrupt.reason}",
                )
            }
        }
        // topLevelCorrupt tracks whether the raw value decoded as a top-level array; individual
        // bad entries do not set it.
        return TaskEventQueueListRead(
            events = repair.decoded.events,
            topLevelCorrupt = !repair.decoded.topLevelArrayValid,
        )
    }

    /**
     * 以唯一任务追加调度同步；需联网，失败按指数退避重试。
     */
    fun schedule(ctx: Context): Operation {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequest.Builder(TaskEventSyncWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE chains this request after unfinished work of the same name and starts
        // a fresh chain if the previous one failed or was cancelled; backoff starts at 30 seconds.
        return WorkManager.getInstance(ctx.applicationContext).enqueueUniqueWork(
            UNIQUE_WORK,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }

    /**
     * Writes one list key only; unlike saveStateUnlocked it applies no capacity compaction and
     * leaves blockers untouched.
     */
    private fun saveListUnlocked(ctx: Context, key: String, items: List<PendingTaskEvent>) {
        OfflineQueuePersistence.write(
            ctx = ctx,
            pref = PREF,
            key = key,
            value = TaskEventQueueCodec.encode(items),
        )
    }

    /**
     * Compacts the state to capacity, merges any overflow blockers the compaction produced into
     * the index, and commits pending, failed and blockers in one edit, throwing if the commit
     * fails.
     */
    private fun saveStateUnlocked(ctx: Context, state: TaskEventQueueState) {
        val prefs = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val compaction = TaskEventQueueCapacityPolicy.compact(state)
        val existingBlockers = loadIntegrityBlockersUnlocked(ctx)
        val nextBlockers = mergeOverflowBlockers(existingBlockers, compaction.overflowBlockers)
        prefs.edit()
            .putString(KEY_EVENTS, TaskEventQueueCodec.encode(compaction.state.pending))
            .putString(KEY_FAILED_EVENTS, TaskEventQueueCodec.encode(compaction.state.failed))
            .putString(KEY_INTEGRITY_BLOCKERS, TaskEventQueueIntegrityCodec.encode(nextBlockers))
            .let { OfflineQueuePersistence.commitOrThrow(it, "离线任务状态保存失败") }
    }

    /**
     * A non-String index yields one synthetic INTEGRITY_INDEX blocker that is not saved; a missing
     * key is decoded from "[]".
     */
    private fun loadIntegrityBlockersUnlocked(ctx: Context): List<TaskEventQueueIntegrityBlocker> {
        val prefs = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val raw = readStoredString(prefs, KEY_INTEGRITY_BLOCKERS, "[]")
        if (raw.typeCorrupt) {
            return listOf(
                stablePreferenceCorruptionBlocker(
                    source = TaskEventQueueCorruptSource.INTEGRITY_INDEX,
                    storedValue = raw.storedValue,
                    reason = "离线损坏索引存储类型异常",
                ),
            )
        }
        return TaskEventQueueIntegrityCodec.decode(raw.value)
    }

    /**
     * Every task mutation relies on this throw to stay locked while the owner has an applicable
     * blocker.
     */
    private fun requireNoIntegrityBlockerUnlocked(ctx: Context, ownerUid: Long) {
        val active = loadIntegrityBlockersUnlocked(ctx).filter { it.appliesTo(ownerUid) }
        if (active.isNotEmpty()) {
            throw OfflineQueueIntegrityException("本机离线记录需先核对，当前任务操作已锁定")
        }
    }

    /**
     * A null session skips the check; any other session must still match TokenStore, or the write
     * is aborted.
     */
    private fun requireExpectedSessionUnlocked(expectedSession: DriverAccountSession?) {
        if (expectedSession != null && !TokenStore.matches(expectedSession)) {
            throw OfflineQueueAccountChangedException(
                "账号会话已变化，未写入原账号离线状态",
            )
        }
    }

    private fun mergeOverflowBlockers(
        existing: List<TaskEventQueueIntegrityBlocker>,
        additions: List<TaskEventQueueIntegrityBlocker>,
    ): List<TaskEventQueueIntegrityBlocker> {
        if (additions.isEmpty()) return existing
        val mergedById = LinkedHashMap<String, TaskEventQueueIntegrityBlocker>()
        existing.forEach { mergedById[it.id] = it }
        // Later additions replace earlier ones with the same id, keep the latest detectedAt and
        // add up occurrences in Long arithmetic capped at Int.MAX_VALUE; for example,
        // 2,000,000,000 plus 500,000,000 becomes 2,147,483,647. Insertion order of first
        // appearance is kept.
        additions.forEach { addition ->
            val current = mergedById[addition.id]
            // 相同 ID 合并：取最晚发现时间并累加次数。
            mergedById[addition.id] = if (current == null) addition else addition.copy(
                detectedAt = maxOf(current.detectedAt, addition.detectedAt),
                occurrences = (current.occurrences.toLong() + addition.occurrences.toLong())
                    .coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
            )
        }
        // The merged list is then cut down by the integrity capacity policy.
        return TaskEventQueueIntegrityCapacityPolicy.compact(mergedById.values.toList())
    }

    /**
     * Only the two event-list keys map to a source; any other key fails with
     * IllegalStateException.
     */
    private fun corruptSource(key: String): TaskEventQueueCorruptSource = when (key) {
        KEY_EVENTS -> TaskEventQueueCorruptSource.PENDING
        KEY_FAILED_EVENTS -> TaskEventQueueCorruptSource.FAILED
        else -> error("unknown queue source")
    }

    /**
     * Inverse of corruptSource, extended to the index and quarantine keys, so resolution can find
     * the raw key to reset.
     */
    private fun storageKey(source: TaskEventQueueCorruptSource): String = when (source) {
        TaskEventQueueCorruptSource.PENDING -> KEY_EVENTS
        TaskEventQueueCorruptSource.FAILED -> KEY_FAILED_EVENTS
        TaskEventQueueCorruptSource.INTEGRITY_INDEX -> KEY_INTEGRITY_BLOCKERS
        TaskEventQueueCorruptSource.QUARANTINE -> KEY_CORRUPT_EVENTS
    }

    /**
     * Reads through prefs.all so a wrong-typed value is detected instead of getString throwing
     * ClassCastException. For example, an Int stored under the key yields the default, typeCorrupt
     * true and the Int kept for digesting; a missing key yields the default and is not flagged.
     */
    private fun readStoredString(
        prefs: SharedPreferences,
        key: String,
        defaultValue: String,
    ): StoredStringRead {
        val stored = prefs.all[key] ?: return StoredStringRead(defaultValue, false, null)
        return if (stored is String) {
            StoredStringRead(stored, false, stored)
        } else {
            StoredStringRead(defaultValue, true, stored)
        }
    }

    /**
     * For cancel, arrived and start there is one event per task and type, while other types keep
     * every distinct id. Each group keeps its earliest createdAt, and the result is ordered by
     * createdAt.
     */
    private fun dedupe(events: List<PendingTaskEvent>): List<PendingTaskEvent> {
        val grouped = events.groupBy {
            if (it.type == "cancel" || it.type == "arrived" || it.type == "start") {
                "${it.taskId}:${it.type}"
            } else {
                "${it.taskId}:${it.type}:${it.id}"
            }
        }
        return grouped.values.map { items -> items.minBy { it.createdAt } }.sortedBy { it.createdAt }
    }

    /**
     * Every increment gives revision collectors a new value to react to.
     */
    private fun notifyChanged() {
        _revision.value = _revision.value + 1L
    }
}
