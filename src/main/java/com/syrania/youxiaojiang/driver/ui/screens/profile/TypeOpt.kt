package com.syrania.youxiaojiang.driver.ui.screens.profile

/**
 * Private to this file. A null key is allowed alongside the label.
 */
private data class TypeOpt(
    val key: String?,
    val label: String,
)
