package com.syrania.youxiaojiang.driver

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.syrania.youxiaojiang.driver.ui.AppUpdateHost
import com.syrania.youxiaojiang.driver.ui.HBRoot
import com.syrania.youxiaojiang.driver.ui.theme.YxjDriverTheme

/** Compose lambda cache slots for [MainActivity]. */
internal object ComposableSingletons {
    /** Root content. */
    internal val lambda1: @Composable () -> Unit = {
        HBRoot()
    }

    /** Root content wrapped by the app update host. */
    internal val lambda2: @Composable () -> Unit = {
        AppUpdateHost { lambda1() }
    }

    /** Full-size surface honouring safe drawing insets. */
    internal val lambda3: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            content = { lambda2() }
        )
    }

    /** Themed activity content. */
    internal val lambda4: @Composable () -> Unit = {
        YxjDriverTheme { lambda3() }
    }
}
