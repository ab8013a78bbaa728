/*
 * Identifies one load request by its begin sequence number and requested type.
 */
package com.syrania.youxiaojiang.driver.ui.screens.profile

data class DriverMessageLoadToken(
    val sequence: Long,
    val type: String?
)
