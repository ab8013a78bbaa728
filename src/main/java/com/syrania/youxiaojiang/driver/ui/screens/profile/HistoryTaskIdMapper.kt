/*
 * Maps a history record to its id, throwing when historyTaskId returns null.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

internal object HistoryTaskIdMapper : (Map<String, Any?>) -> Long {
    override fun invoke(it: Map<String, Any?>): Long = requireNotNull(historyTaskId(it))
}
