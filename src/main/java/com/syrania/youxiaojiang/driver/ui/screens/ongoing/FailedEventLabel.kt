/*
 * Maps a pending event to a string such as "failed:u1:7" for owner u1 and id 7.
 */
package com.syrania.youxiaojiang.driver.ui.screens.ongoing

import com.syrania.youxiaojiang.driver.data.offline.PendingTaskEvent

/** 失败事件的操作键前缀：按所属用户和事件 id 区分。 */
internal object FailedEventLabel : (PendingTaskEvent) -> Any {

    override fun invoke(event: PendingTaskEvent): Any = "failed:${event.ownerUid}:${event.id}"
}
