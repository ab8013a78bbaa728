/*
 * Another click callback that opens the app settings through openAppSettings.
 */
package com.syrania.youxiaojiang.driver.ui.screens.home

import android.content.Context

class OpenSettingsFromCardAction(
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() { openAppSettings(ctx) }
}
