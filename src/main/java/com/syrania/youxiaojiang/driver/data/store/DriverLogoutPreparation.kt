/*
 * Holds four flags that summarise how a logout was prepared.
 */
package com.syrania.youxiaojiang.driver.data.store

data class DriverLogoutPreparation(
    val localLogoutCommitted: Boolean,
    val currentSessionLoggedOut: Boolean,
    val pendingRecorded: Boolean,
    val releaseLocalResources: Boolean
)
