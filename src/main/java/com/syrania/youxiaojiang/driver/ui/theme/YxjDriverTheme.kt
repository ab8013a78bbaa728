/*
 * Maps the app's YxjColor palette onto a Material 3 light color scheme and applies it through
 * MaterialTheme, so composables under YxjDriverTheme read their colors from these roles. No dark
 * scheme is defined.
 */
package com.syrania.youxiaojiang.driver.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Any role not named here keeps the default value that lightColorScheme supplies.
 */
private val LightColors = lightColorScheme(
    primary = YxjColor.primary,
    onPrimary = YxjColor.White,
    primaryContainer = YxjColor.primaryLight,
    onPrimaryContainer = YxjColor.textPrimary,
    secondary = YxjColor.gradEnd,
    onSecondary = YxjColor.White,
    background = YxjColor.bgPage,
    onBackground = YxjColor.textPrimary,
    surface = YxjColor.bgWhite,
    onSurface = YxjColor.textPrimary,
    onSurfaceVariant = YxjColor.textSecondary,
    outline = YxjColor.stroke,
    outlineVariant = YxjColor.divider,
    error = YxjColor.hot,
    onError = YxjColor.White,
)

/** The app's Material theme, light only. */
@Composable
fun YxjDriverTheme(content: @Composable () -> Unit) {
    // Only colors are set, so typography and shapes keep the Material defaults.
    MaterialTheme(colorScheme = LightColors, content = content)
}
