/*
 * Stores one offline support chat request with its owner, account generation and client request
 * id.
 */
package com.syrania.youxiaojiang.driver.data.offline

data class PendingSupportChatRequest(
    val ownerUid: Long,
    val accountGeneration: Long,
    val chatSessionId: Long,
    val messageDigest: String,
    val clientRequestId: String,
    val createdAt: Long,
    val touchedAt: Long,
)
