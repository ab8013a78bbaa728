/*
 * Decides which queued task events to send and which sync status a task shows. orderedForSync
 * holds back events of any owner and task pair that has a failed event, except cancels, and sorts
 * the rest with cancels first. evaluate checks in a fixed priority: integrity blockers, then a
 * pending cancel, then a failure, then any pending event, falling back to CLEAR.
 * authoritativeTaskStateDigest hashes order states into a SHA-256 hex string that does not depend
 * on input order.
 */
package com.syrania.youxiaojiang.driver.data.offline

import java.security.MessageDigest

internal object TaskActionSyncPolicy {
    // Cancel events first, then by creation time, then by id
    private val displayOrder = compareBy<PendingTaskEvent>(
        { if (it.type == "cancel") 0 else 1 },
        { it.createdAt },
        { it.id }
    )

    // Events of tasks with a failed event are held back, except cancels
    internal fun orderedForSync(
        pending: List<PendingTaskEvent>,
        failed: List<PendingTaskEvent>
    ): List<PendingTaskEvent> {
        // Blocking is per owner and task pair. A failure for task 7 under owner 1 does not hold
        // back task 7 under owner 2.
        val blockedTasks = failed
            .asSequence()
            .map { it.ownerUid to it.taskId }
            .toSet()
        return pending
            .asSequence()
            .filter {
                it.type == "cancel" ||
                    (it.ownerUid to it.taskId) !in blockedTasks
            }
            .sortedWith(displayOrder)
            .toList()
    }

    /**
     * Unlike orderedForSync, evaluate matches events by taskId alone and ignores ownerUid.
     */
    internal fun evaluate(
        taskId: Long,
        pending: List<PendingTaskEvent>,
        failed: List<PendingTaskEvent>,
        integrityBlockers: List<TaskEventQueueIntegrityBlocker> = emptyList()
    ): TaskActionSyncState {
        // A corrupt queue outranks every event-based state.
        if (integrityBlockers.isNotEmpty()) {
            return TaskActionSyncState(
                kind = TaskActionSyncKind.CORRUPT,
                note = "本机离线记录损坏，服务端结果尚未核对，履约操作已锁定"
            )
        }
        // A pending cancel outranks a failure because orderedForSync still sends cancels for
        // blocked tasks. Example: a failed "start" plus a pending "cancel" yields PENDING for the
        // cancel.
        pending.asSequence()
            .filter { it.taskId == taskId && it.type == "cancel" }
            .sortedWith(displayOrder)
            .firstOrNull()
            ?.let { event ->
                return TaskActionSyncState(
                    kind = TaskActionSyncKind.PENDING,
                    actionType = event.type,
                    note = "${actionText(event.type)}正在等待同步，服务端尚未确认，后续操作已暂停",
                    eventId = event.id
                )
            }
        // When several events failed, displayOrder picks the one reported: a failed cancel first,
        // then the earliest.
        val failedEvent = failed.asSequence()
            .filter { it.taskId == taskId }
            .sortedWith(displayOrder)
            .firstOrNull()
        if (failedEvent != null) {
            val action = actionText(failedEvent.type)
            return TaskActionSyncState(
                kind = TaskActionSyncKind.FAILED,
                actionType = failedEvent.type,
                note = "$action 同步失败，服务端未确认：${failedEvent.lastError?.takeIf(String::isNotBlank) ?: "服务端拒绝了本次操作"}",
                eventId = failedEvent.id
            )
        }
        // Only pending non-cancel events can reach this point, because a pending cancel returned
        // above.
        pending.asSequence()
            .filter { it.taskId == taskId }
            .sortedWith(displayOrder)
            .firstOrNull()
            ?.let { event ->
                return TaskActionSyncState(
                    kind = TaskActionSyncKind.PENDING,
                    actionType = event.type,
                    note = "${actionText(event.type)}正在等待同步，服务端尚未确认，后续操作已暂停",
                    eventId = event.id
                )
            }
        return TaskActionSyncState(TaskActionSyncKind.CLEAR)
    }

    /**
     * Unknown event types get the generic task-operation label.
     */
    private fun actionText(type: String): String = when (type) {
        "start" -> "开始取货"
        "arrived" -> "到达确认"
        "cancel" -> "释放配送任务"
        else -> "任务操作"
    }
}

fun authoritativeTaskStateDigest(facts: List<Pair<Long, String>>): String {
    // Sorting by order id and then state makes the digest independent of list order. Example:
    // [(2,"b"),(1," a")] becomes "1\ta\n2\tb".
    val canonical = facts
        .sortedWith(compareBy<Pair<Long, String>> { it.first }.thenBy { it.second })
        .joinToString(separator = "\n") { (orderId, state) ->
            "$orderId\t${state.trim()}"
        }
    val bytes = MessageDigest.getInstance("SHA-256").digest(canonical.toByteArray(Charsets.UTF_8))
    val hex = StringBuilder(bytes.size * 2)
    for (byte in bytes) {
        // For a Byte argument, %02x yields two lowercase hex digits even for negative values, so
        // the result is always 64 characters.
        hex.append(String.format("%02x", byte))
    }
    return hex.toString()
}
