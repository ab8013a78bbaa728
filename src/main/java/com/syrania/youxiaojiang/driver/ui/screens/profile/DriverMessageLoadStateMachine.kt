/*
 * Tracks message loading per type: begin hands out a numbered token and shows Loading, and succeed
 * or fail take effect only while that token is newest and its type is still shown. Snapshots
 * cached by type back later Loading and Error states, and markReadLocally updates the cache and
 * the state together.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

import com.syrania.youxiaojiang.driver.data.model.DriverMessage

class DriverMessageLoadStateMachine {
    /**
     * Incremented by each begin, so a token from any earlier begin goes stale.
     */
    private var sequence = 0L
    /**
     * Null is a valid key, so the untyped list has its own cache entry.
     */
    private val successfulSnapshots = mutableMapOf<String?, DriverMessageSnapshot>()

    var state: DriverMessageLoadState = DriverMessageLoadState.Loading(type = null, snapshot = null)
        private set

    fun begin(type: String?): DriverMessageLoadToken {
        sequence += 1L
        val token = DriverMessageLoadToken(sequence, type)
        state = DriverMessageLoadState.Loading(type, successfulSnapshots[type])
        return token
    }

    fun succeed(
        token: DriverMessageLoadToken,
        currentType: String?,
        messages: List<DriverMessage>,
        unreadCount: Long
    ): Boolean {
        // For example, begin(A) gives token 1 and begin(B) gives token 2; a late result for token
        // 1 returns false and leaves state alone.
        if (!isCurrent(token, currentType)) return false
        val snapshot = DriverMessageSnapshot(
            messages = messages.toList(),
            unreadCount = unreadCount.coerceAtLeast(0L)
        )
        // Cached before publishing so a later begin or fail for this type reuses it.
        successfulSnapshots[token.type] = snapshot
        state = DriverMessageLoadState.Data(token.type, snapshot)
        return true
    }

    fun fail(
        token: DriverMessageLoadToken,
        currentType: String?,
        message: String
    ): Boolean {
        if (!isCurrent(token, currentType)) return false
        state = DriverMessageLoadState.Error(
            type = token.type,
            snapshot = successfulSnapshots[token.type],
            message = message.ifBlank { "消息读取失败，请稍后重试" }
        )
        return true
    }

    fun markReadLocally(messageId: Long): Boolean {
        val current = state
        val snapshot = current.snapshot ?: return false
        // Already-read or unknown ids return false, so repeated taps never decrement the count
        // twice.
        val target = snapshot.messages.firstOrNull { it.id == messageId && !it.isRead }
            ?: return false
        val updated = snapshot.copy(
            messages = snapshot.messages.map { message ->
                if (message.id == target.id) message.copy(isRead = true) else message
            },
            unreadCount = (snapshot.unreadCount - 1L).coerceAtLeast(0L)
        )
        successfulSnapshots[current.type] = updated
        // Keeps the current state kind, so a pending Loading or an Error still shows the read
        // change.
        state = when (current) {
            is DriverMessageLoadState.Data -> current.copy(snapshot = updated)
            is DriverMessageLoadState.Error -> current.copy(snapshot = updated)
            is DriverMessageLoadState.Loading -> current.copy(snapshot = updated)
        }
        return true
    }

    // A result only applies if it belongs to the latest request for the currently shown type.
    private fun isCurrent(
        token: DriverMessageLoadToken,
        currentType: String?
    ): Boolean = token.sequence == sequence && token.type == currentType
}
