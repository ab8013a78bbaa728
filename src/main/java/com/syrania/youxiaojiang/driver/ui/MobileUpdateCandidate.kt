/*
 * Carries one offered app update, whose download URL may be null.
 */
package com.syrania.youxiaojiang.driver.ui

data class MobileUpdateCandidate(
    val version: String,
    val versionCode: Int,
    val downloadUrl: String?,
    val changelog: String,
    val forceUpdate: Boolean
)
