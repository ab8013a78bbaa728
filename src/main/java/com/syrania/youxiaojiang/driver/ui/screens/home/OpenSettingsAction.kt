/*
 * Click callback that opens the system settings page for this package through the shared helper
 * below.
 */
package com.syrania.youxiaojiang.driver.ui.screens.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

class OpenSettingsAction(
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() { openAppSettings(ctx) }
}

/** Opens this app's page in the system settings (permissions). */
internal fun openAppSettings(ctx: Context) {
    // The new-task flag lets this start an activity from a context that is not an activity.
    ctx.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
