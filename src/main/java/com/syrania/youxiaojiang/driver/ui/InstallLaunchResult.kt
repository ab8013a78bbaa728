package com.syrania.youxiaojiang.driver.ui

/**
 * Outcome of an install launch: the permission settings screen or the installer itself.
 */
private enum class InstallLaunchResult {
    PERMISSION_SETTINGS,
    INSTALLER
}
