/*
 * Combines per-category pending counts, where null means unknown, into a total and a scheduling
 * flag.
 */
package com.syrania.youxiaojiang.driver.ui.screens.sync

data class SyncCenterCounts(
    val tasks: Int?,
    val photos: Int?,
    val locations: Int?,
    val failed: Int?,
    /** 阻断补传的问题数，不计入待补传总数。 */
    val blockers: Int,
) {
    /**
     * Any null count makes the total null; for example, tasks 2 with photos null gives null.
     */
    val pendingTotal: Int? = if (tasks != null && photos != null && locations != null) {
        tasks + photos + locations
    } else {
        null
    }

    /** 无阻断问题且待补传总数明确大于 0 时才允许安排入队。 */
    val canSchedule: Boolean = blockers == 0 && pendingTotal?.let { it > 0 } == true
}
