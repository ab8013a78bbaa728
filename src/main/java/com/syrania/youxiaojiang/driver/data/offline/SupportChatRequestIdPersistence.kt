/*
 * Raw local storage of the support-chat request ID record.
 */
package com.syrania.youxiaojiang.driver.data.offline

/**
 * 客服消息请求号记录的本机读写接口。
 */
interface SupportChatRequestIdPersistence {
    fun read(): Any?

    fun write(raw: String)
}
