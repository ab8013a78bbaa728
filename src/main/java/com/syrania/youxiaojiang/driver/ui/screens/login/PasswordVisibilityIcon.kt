/*
 * Draws the eye icon for a password field: while showPw is true it shows the crossed-out
 * VisibilityOff glyph, otherwise Visibility, tinted 70% opaque white with no content description.
 */
package com.syrania.youxiaojiang.driver.ui.screens.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

@Composable
internal fun PasswordVisibilityIcon(showPw: MutableState<Boolean>) {
    Icon(
        imageVector = if (showPw.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = null,
        tint = Color.White.copy(alpha = 0.7f)
    )
}
