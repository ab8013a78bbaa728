/*
 * Process-wide entry point that ties the support chat request-id ledger to the driver's account
 * session and a private SharedPreferences file. Every call builds a fresh repository over the
 * application context's preferences. Both public methods are @Synchronized on this object, so
 * their read-modify-write cycles on the single ledger key do not interleave within the process.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context
import android.content.SharedPreferences

import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession

object SupportChatRequestIdStore {
    private const val PREF = "yxj_driver_support_chat_request_ids_v1"
    private const val KEY_LEDGER = "pending_requests"

    @Synchronized
    fun idFor(
        context: Context,
        accountSession: DriverAccountSession,
        chatSessionId: Long,
        content: String
    ): String {
        // Only idFor checks loggedIn. complete passes the session values straight through, and the
        // repository ignores non-positive owner or generation values.
        require(accountSession.loggedIn) { "配送员尚未登录" }
        return repository(context).idFor(
            ownerUid = accountSession.ownerUid,
            accountGeneration = accountSession.generation,
            chatSessionId = chatSessionId,
            content = content
        )
    }

    @Synchronized
    fun complete(
        context: Context,
        accountSession: DriverAccountSession,
        chatSessionId: Long,
        content: String,
        clientRequestId: String
    ) {
        repository(context).complete(
            ownerUid = accountSession.ownerUid,
            accountGeneration = accountSession.generation,
            chatSessionId = chatSessionId,
            content = content,
            clientRequestId = clientRequestId
        )
    }

    private fun repository(
        context: Context
    ): SupportChatRequestIdRepository {
        val preferences = context.applicationContext
            .getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return SupportChatRequestIdRepository(
            SharedPreferencesSupportChatRequestIdPersistence(preferences)
        )
    }

    private class SharedPreferencesSupportChatRequestIdPersistence(
        private val preferences: SharedPreferences
    ) : SupportChatRequestIdPersistence {
        /**
         * Reading through preferences.all instead of getString lets a non-string value under the
         * key reach the codec rather than throwing ClassCastException.
         */
        override fun read(): Any? = preferences.all[KEY_LEDGER]

        override fun write(raw: String) {
            OfflineQueuePersistence.commitOrThrow(
                preferences.edit().putString(KEY_LEDGER, raw),
                "客服消息请求号保存失败"
            )
        }
    }
}
