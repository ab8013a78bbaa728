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
    internal val rootContent: @Composable () -> Unit = {
        HBRoot()
    }

    /** Root content wrapped by the app update host. */
    internal val updateHostedContent: @Composable () -> Unit = {
        AppUpdateHost { rootContent() }
    }

    /** Full-size surface honouring safe drawing insets. */
    internal val surfaceContent: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            content = { updateHostedContent() }
        )
    }

    /** Themed activity content. */
    internal val themedContent: @Composable () -> Unit = {
        YxjDriverTheme { surfaceContent() }
    }
}
