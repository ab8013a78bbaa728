/*
 * Models the message list's load states, each tagged with its requested type and carrying the last
 * good snapshot when one exists.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

sealed interface DriverMessageLoadState {
    val type: String?
    val snapshot: DriverMessageSnapshot?

    data class Loading(
        override val type: String?,
        override val snapshot: DriverMessageSnapshot?
    ) : DriverMessageLoadState

    /**
     * Only Data guarantees a snapshot; Loading and Error may have none.
     */
    data class Data(
        override val type: String?,
        override val snapshot: DriverMessageSnapshot
    ) : DriverMessageLoadState

    data class Error(
        override val type: String?,
        override val snapshot: DriverMessageSnapshot?,
        val message: String
    ) : DriverMessageLoadState
}
