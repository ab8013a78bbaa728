/*
 * Keeps each account's offline items apart within one shared list, using the supplied function to
 * read each item's owner.
 */
package com.syrania.youxiaojiang.driver.data.offline

internal object OfflineQueueOwnerPolicy {
    fun <T> owned(items: List<T>, ownerUid: Long, ownerOf: (T) -> Long): List<T> {
        require(ownerUid > 0L) { "离线任务归属无效" }
        return items.filter { ownerOf(it) == ownerUid }
    }

    fun <T> replaceOwned(
        allItems: List<T>,
        ownerUid: Long,
        replacement: List<T>,
        ownerOf: (T) -> Long,
    ): List<T> {
        require(ownerUid > 0L) { "离线任务归属无效" }
        require(replacement.all { ownerOf(it) == ownerUid }) { "不能写入其他账号的离线任务" }
        // Items of other owners keep their relative order; the replacement items are appended
        // after them.
        return allItems.filterNot { ownerOf(it) == ownerUid } + replacement
    }
}
