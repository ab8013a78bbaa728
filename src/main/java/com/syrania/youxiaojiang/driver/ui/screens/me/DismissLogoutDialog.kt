/*
 * Dismiss handler for the logout dialog that hides it without logging out.
 */
package com.syrania.youxiaojiang.driver.ui.screens.me

import androidx.compose.runtime.MutableState

internal class DismissLogoutDialog(private val showLogoutDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = false
    }
}
