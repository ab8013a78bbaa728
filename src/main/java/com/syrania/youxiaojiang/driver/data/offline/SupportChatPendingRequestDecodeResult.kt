package com.syrania.youxiaojiang.driver.data.offline

/** [SupportChatPendingRequestCodec] 的解码结果，用于区分语义合法的空队列与损坏存储。 */
data class SupportChatPendingRequestDecodeResult(
    val items: List<PendingSupportChatRequest>,
    val corrupt: Boolean,
)
