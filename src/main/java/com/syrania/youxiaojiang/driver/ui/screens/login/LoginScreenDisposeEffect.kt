/*
 * Disposable effect body that does nothing on entry and, when the effect leaves composition,
 * cancels TokenStore's login attempts.
 */
package com.syrania.youxiaojiang.driver.ui.screens.login

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.syrania.youxiaojiang.driver.data.store.TokenStore

internal val loginScreenDisposeEffect: DisposableEffectScope.() -> DisposableEffectResult = {
    onDispose {
        TokenStore.cancelLoginAttempts()
    }
}
