/*
 * Holds one composable lambda per login input slot (label, leading icon or placeholder) so a field
 * can reuse the same instance instead of building a new lambda on every recomposition. Each
 * property wraps its block with composableLambdaInstance and casts the result to a function taking
 * the Composer and an Int, which is why unchecked casts are suppressed. The set covers work
 * number, phone, SMS code and password fields, and only the work number has a placeholder. All
 * text and icons are white.
 */
package com.syrania.youxiaojiang.driver.ui.screens.login

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

// Shared label and icon lambdas for the login screen's input fields
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsLoginScreenKt {
    /**
     * The first argument is a fixed key for this lambda and false marks it as untracked; every
     * property here follows the same pattern with its own key.
     */
    internal val workNoLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2142491943,
        false,
        @Composable {
            Text("工号（必填）", color = Color.White.copy(0.85f))
        }
    ) as Function2<Composer, Int, Unit>
    internal val workNoIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1680135707,
        false,
        @Composable {
            // A null content description leaves the icon without a spoken label for accessibility
            // services, and every icon in this object does the same.
            Icon(Icons.Filled.VpnKey, null, tint = Color.White)
        }
    ) as Function2<Composer, Int, Unit>
    internal val workNoPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1622470156,
        false,
        @Composable {
            // At 0.78 alpha this placeholder is dimmer than the 0.85 labels; it only displays the
            // 3–20 character hint and checks no input itself.
            Text("请输入3-20位字母、数字或下划线", color = Color.White.copy(0.78f))
        }
    ) as Function2<Composer, Int, Unit>
    internal val phoneLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1740594590,
        false,
        @Composable {
            Text("手机号", color = Color.White.copy(0.85f))
        }
    ) as Function2<Composer, Int, Unit>
    internal val phoneIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        392461020,
        false,
        @Composable {
            Icon(Icons.Filled.Phone, null, tint = Color.White)
        }
    ) as Function2<Composer, Int, Unit>
    internal val smsCodeLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1580742054,
        false,
        @Composable {
            Text("验证码", color = Color.White.copy(0.85f))
        }
    ) as Function2<Composer, Int, Unit>
    internal val smsCodeIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1345468516,
        false,
        @Composable {
            Icon(Icons.AutoMirrored.Filled.Message, null, tint = Color.White)
        }
    ) as Function2<Composer, Int, Unit>
    internal val passwordLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
        516355275,
        false,
        @Composable {
            Text("密码", color = Color.White.copy(0.85f))
        }
    ) as Function2<Composer, Int, Unit>
    internal val passwordIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1557877879,
        false,
        @Composable {
            Icon(Icons.Filled.Lock, null, tint = Color.White)
        }
    ) as Function2<Composer, Int, Unit>
}
