/*
 * Checks, cleans and caps the locally stored list of pending support-chat requests, and builds the
 * message digests those records carry. compact throws on any malformed record, drops expired
 * records and records dated too far ahead, and keeps one record per owner, account generation,
 * session and digest. It then enforces the total and per-owner caps and returns the records newest
 * first. messageDigest yields the 64-character lowercase hex form that hasValidShape requires.
 */
package com.syrania.youxiaojiang.driver.data.offline

import com.syrania.youxiaojiang.driver.data.model.DriverRequestId
import java.security.MessageDigest
import java.util.Locale

// 本机待核对客服消息请求的校验、去重、过期与数量上限规则。
object SupportChatPendingRequestPolicy {
    const val MAX_PENDING_PER_OWNER = 32
    const val MAX_PENDING_TOTAL = 128

    /**
     * Five minutes; a touchedAt up to this far after now is treated as age zero.
     */
    private const val CLOCK_SKEW_MILLIS = 5 * 60 * 1000L
    const val RETENTION_MILLIS = 30L * 24 * 60 * 60 * 1000

    /**
     * Exactly 64 lowercase hex characters, matching messageDigest's output.
     */
    private val digestPattern = Regex("^[0-9a-f]{64}\$")

    fun compact(
        items: List<PendingSupportChatRequest>,
        now: Long
    ): List<PendingSupportChatRequest> {
        require(now > 0) { "客服消息请求号时间无效" }
        // Shape is checked before the expiry filter, so even an expired corrupt record makes
        // compact throw instead of vanishing.
        val fresh = items.map { item ->
            check(hasValidShape(item)) { "本机客服消息请求记录损坏，请清除应用数据后重新登录" }
            item
        }.filter { isFreshAt(it, now) }
        val retainedByConversation = fresh
            .groupBy { identityKey(it) }
            .map { (_, conversationItems) ->
                check(conversationItems.map { it.clientRequestId }.distinct().size == 1) {
                    "同一客服消息存在冲突请求号，请先核对会话记录"
                }
                // 同一消息身份只保留最近更新的一条记录。
                conversationItems.maxWith(newestTieBreak())
            }
        // Caps count only fresh, deduplicated records, and going over throws instead of trimming.
        check(retainedByConversation.size <= MAX_PENDING_TOTAL) {
            "待核对客服消息已达上限，请先确认历史消息是否发送成功"
        }
        retainedByConversation.groupingBy { it.ownerUid }.eachCount().values.forEach { ownerCount ->
            check(ownerCount <= MAX_PENDING_PER_OWNER) {
                "当前账号待核对客服消息已达上限，请先确认历史消息是否发送成功"
            }
        }
        return retainedByConversation.sortedWith(newestFirst())
    }

    fun messageDigest(content: String): String {
        // Trimming first means "hi " and "hi" give the same digest and the length limit applies to
        // the trimmed text.
        val normalized = content.trim()
        require(normalized.isNotEmpty()) { "客服消息不能为空" }
        require(normalized.length <= 4000) { "客服消息不能超过4000字" }
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("text\u0000$normalized".toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and written as two hex digits, giving 64 characters.
        return bytes.joinToString("") { byte ->
            "%02x".format(Locale.ROOT, byte.toInt() and 0xff)
        }
    }

    private fun hasValidShape(item: PendingSupportChatRequest): Boolean {
        return item.ownerUid > 0L &&
            item.accountGeneration > 0L &&
            item.chatSessionId > 0L &&
            digestPattern.matches(item.messageDigest) &&
            DriverRequestId.normalize(item.clientRequestId) == item.clientRequestId &&
            item.createdAt > 0L && item.touchedAt >= item.createdAt
    }

    private fun isFreshAt(item: PendingSupportChatRequest, now: Long): Boolean {
        // With touchedAt 4 minutes after now the age is 0 and the record is kept; at 6 minutes
        // ahead it is dropped; an age of exactly RETENTION_MILLIS still counts as fresh.
        val observedAge = if (item.touchedAt <= now) {
            now - item.touchedAt
        } else {
            // 只容许少量时钟漂移，超出则视为无效记录。
            if (item.touchedAt - now > CLOCK_SKEW_MILLIS) return false
            0L
        }
        return observedAge <= RETENTION_MILLIS
    }

    private fun identityKey(item: PendingSupportChatRequest): String {
        return listOf(
            item.ownerUid.toString(),
            item.accountGeneration.toString(),
            item.chatSessionId.toString(),
            item.messageDigest
        ).joinToString(":")
    }

    private fun newestTieBreak(): Comparator<PendingSupportChatRequest> {
        // Ascending, so maxWith picks the latest touchedAt, then the latest createdAt.
        return compareBy<PendingSupportChatRequest> { it.touchedAt }
            .thenBy { it.createdAt }
    }

    private fun newestFirst(): Comparator<PendingSupportChatRequest> {
        return compareByDescending<PendingSupportChatRequest> { it.touchedAt }
            .thenByDescending { it.createdAt }
            .thenBy { it.clientRequestId }
    }
}
