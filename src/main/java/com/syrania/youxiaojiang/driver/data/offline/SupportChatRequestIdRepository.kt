/*
 * Hands out a stable client request id for a support chat message and drops it once the send is
 * confirmed. idFor decodes and compacts the persisted ledger. It then reuses the record whose
 * owner, account generation, chat session and content digest all match, or mints a new one, and
 * writes the ledger back before returning the id. complete removes the matching record, which must
 * also carry the same normalized request id. Each method reads, changes and rewrites one stored
 * value, so concurrent calls could lose each other's writes.
 */
package com.syrania.youxiaojiang.driver.data.offline

import com.syrania.youxiaojiang.driver.data.model.DriverRequestId

internal class SupportChatRequestIdRepository(
    private val persistence: SupportChatRequestIdPersistence,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val requestIdFactory: () -> String = DriverRequestId::newId
) {
    // Throws if an id, the clock or a factory result is invalid, or if a new record would exceed
    // the caps. A reused record only has its touchedAt refreshed.
    fun idFor(
        ownerUid: Long,
        accountGeneration: Long,
        chatSessionId: Long,
        content: String
    ): String {
        require(ownerUid > 0L) { "客服消息账号无效" }
        require(accountGeneration > 0L) { "客服消息登录态无效" }
        require(chatSessionId > 0L) { "客服会话编号无效" }
        val now = clock()
        require(now > 0L) { "客服消息请求号时间无效" }
        // Keying on the content digest means resending identical text in the same session gets the
        // same id until complete removes it.
        val digest = SupportChatPendingRequestPolicy.messageDigest(content)
        // Compacting before the lookup means both the reuse match and the caps below see the
        // compacted ledger.
        val records = SupportChatPendingRequestPolicy.compact(
            SupportChatPendingRequestCodec.decode(persistence.read()),
            now
        )
        val existing = records.firstOrNull {
            it.ownerUid == ownerUid &&
                it.accountGeneration == accountGeneration &&
                it.chatSessionId == chatSessionId &&
                it.messageDigest == digest
        }
        // Limits only apply when a new record would be added
        if (existing == null) {
            // Counts every record of this owner, across all generations and chat sessions.
            check(records.count { it.ownerUid == ownerUid } < SupportChatPendingRequestPolicy.MAX_PENDING_PER_OWNER) {
                "当前账号待核对客服消息已达上限，请先确认历史消息是否发送成功"
            }
            check(records.size < SupportChatPendingRequestPolicy.MAX_PENDING_TOTAL) {
                "待核对客服消息已达上限，请先确认历史消息是否发送成功"
            }
        }
        // Example: a first call for owner 5, session 9 and "hi" mints id A. A retry before
        // complete finds that record and returns A again with touchedAt moved to now.
        val record = existing?.copy(touchedAt = now) ?: PendingSupportChatRequest(
            ownerUid = ownerUid,
            accountGeneration = accountGeneration,
            chatSessionId = chatSessionId,
            messageDigest = digest,
            clientRequestId = DriverRequestId.normalize(requestIdFactory())
                ?: throw IllegalArgumentException("客服消息请求号无效"),
            createdAt = now,
            touchedAt = now
        )
        val compacted = SupportChatPendingRequestPolicy.compact(
            records.filterNot {
                it.ownerUid == ownerUid &&
                    it.accountGeneration == accountGeneration &&
                    it.chatSessionId == chatSessionId &&
                    it.messageDigest == digest
            } + record,
            now
        )
        // Writes even on reuse, so the refreshed touchedAt is persisted.
        persistence.write(SupportChatPendingRequestCodec.encode(compacted))
        // On reuse this is the id issued earlier, not a new factory value.
        return record.clientRequestId
    }

    fun complete(
        ownerUid: Long,
        accountGeneration: Long,
        chatSessionId: Long,
        content: String,
        clientRequestId: String
    ) {
        // Unlike idFor, invalid ids make complete a silent no-op that leaves the ledger untouched.
        if (ownerUid <= 0L || accountGeneration <= 0L || chatSessionId <= 0L) return
        val normalizedRequestId = DriverRequestId.normalize(clientRequestId) ?: return
        val now = clock()
        require(now > 0L) { "客服消息请求号时间无效" }
        val digest = SupportChatPendingRequestPolicy.messageDigest(content)
        val remaining = SupportChatPendingRequestPolicy.compact(
            SupportChatPendingRequestCodec.decode(persistence.read()),
            now
        ).filterNot {
            // The request id must match as well, so a record with the same key but a different id
            // survives.
            it.ownerUid == ownerUid &&
                it.accountGeneration == accountGeneration &&
                it.chatSessionId == chatSessionId &&
                it.messageDigest == digest &&
                it.clientRequestId == normalizedRequestId
        }
        // Rewrites even when nothing was removed, which also persists the compaction.
        persistence.write(SupportChatPendingRequestCodec.encode(remaining))
    }
}
