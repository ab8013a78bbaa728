/*
 * Result of a scan: a destination and id when allowed, otherwise an error message.
 */
package com.syrania.youxiaojiang.driver.data.model

data class DriverScanDecision(
    val destination: DriverScanDestination? = null,
    val destinationId: Long? = null,
    val error: String? = null
) {
    val allowed get() = destination != null && destinationId != null && error == null
}
