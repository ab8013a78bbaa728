/*
 * Tells whether an install attempt opened permission settings or the package installer.
 */
package com.syrania.youxiaojiang.driver.ui

internal enum class InstallLaunchResult {
    PERMISSION_SETTINGS,
    INSTALLER
}
