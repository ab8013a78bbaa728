/*
 * Gathers the shared pieces that offline queue persistence relies on: a common lock object,
 * increasing IDs, the signed-in owner's uid, and synchronous SharedPreferences writes that throw
 * when they fail. Both write helpers route their editor through commitOrThrow, so a failed save
 * surfaces as OfflineQueuePersistenceException.
 */
package com.syrania.youxiaojiang.driver.data.offline

import android.content.Context
import android.content.SharedPreferences
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import java.util.concurrent.atomic.AtomicLong

internal object OfflineQueuePersistence {
    val lock = Any()
    private val legacySequence = AtomicLong(System.currentTimeMillis())

    /**
     * Each ID is at least the current time in milliseconds and strictly above the previous ID. For
     * example, if the last ID was 1000 and the clock still reads 1000, the call returns 1001.
     */
    fun nextId(): Long = legacySequence.updateAndGet { stored ->
        maxOf(System.currentTimeMillis(), stored + 1L)
    }

    fun requireCurrentOwnerUid(): Long =
        TokenStore.uid?.takeIf { it > 0L } ?: throw IllegalStateException("未登录，不能保存离线任务")

    /**
     * Returns null where requireCurrentOwnerUid would throw, for example when no uid is stored or
     * it is not positive.
     */
    fun currentOwnerUidOrNull(): Long? = TokenStore.uid?.takeIf { it > 0L }

    fun write(ctx: Context, pref: String, key: String, value: String) {
        val editor = ctx.applicationContext
            .getSharedPreferences(pref, Context.MODE_PRIVATE)
            .edit()
            .putString(key, value)
        commitOrThrow(editor, "离线任务保存失败")
    }

    fun writePair(
        ctx: Context,
        pref: String,
        firstKey: String,
        firstValue: String,
        secondKey: String,
        secondValue: String,
    ) {
        // Both keys go through one editor and one commit, so they are saved or reported as failed
        // together.
        val editor = ctx.applicationContext
            .getSharedPreferences(pref, Context.MODE_PRIVATE)
            .edit()
            .putString(firstKey, firstValue)
            .putString(secondKey, secondValue)
        commitOrThrow(editor, "离线凭证保存失败，记录和照片已保留，请重试")
    }

    fun commitOrThrow(editor: SharedPreferences.Editor, message: String) {
        // commit() writes synchronously and returns false on failure, which this turns into an
        // exception.
        if (!editor.commit()) throw OfflineQueuePersistenceException(message)
    }
}
