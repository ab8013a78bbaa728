/*
 * Holds a permission's label, granted flag and required flag, which defaults to true.
 */
package com.syrania.youxiaojiang.driver.ui.screens.home

internal data class PermissionHealthItem(
    val label: String,
    val granted: Boolean,
    val required: Boolean = true
)
