/*
 * Holds an immutable snapshot of one tracking run. Its defaults describe a stopped, empty state
 * with runId 0.
 */
package com.syrania.youxiaojiang.driver.service

data class DriverTrackingState(
    val runId: Long = 0L,
    val ownerUid: Long = 0L,
    val generation: Long = 0L,
    val phase: TrackingPhase = TrackingPhase.STOPPED,
    val sampleAtMillis: Long = 0L,
    val reportedAtMillis: Long = 0L,
    val accuracyMeters: Float? = null,
    val problem: String? = null,
) {
    /**
     * Only STOPPED and ERROR count as not running, and most monitor updates require a running
     * state.
     */
    val running: Boolean get() = phase != TrackingPhase.STOPPED && phase != TrackingPhase.ERROR

    /** UID 或 generation 不匹配时返回空状态。 */
    fun forAccount(owner: Long, sessionGeneration: Long): DriverTrackingState =
        if (owner > 0 && ownerUid == owner && generation == sessionGeneration) this else DriverTrackingState()
}
