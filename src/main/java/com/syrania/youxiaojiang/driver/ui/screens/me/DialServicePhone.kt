/*
 * Click handler that opens the phone dialer prefilled with the dispatch number held in
 * servicePhone. It reads the state at click time, normalizes it to digits, and checks that a
 * dialer exists before launching. An invalid number, no dialer app or a failed launch each end
 * with a short toast and no dial.
 */
package com.syrania.youxiaojiang.driver.ui.screens.me

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.store.OfficialContactStore

internal class DialServicePhone(
    private val context: Context,
    private val column: ColumnScope,
    private val servicePhone: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The state is read on every click, so a number loaded after this handler was built is
        // still used.
        val dialable = dispatchDialNumber(servicePhone.value)
        if (dialable == null) {
            // 号码无效时明确提示司机这次没有拨出
            Toast.makeText(context, "暂无有效调度电话", Toast.LENGTH_SHORT).show()
            return
        }
        // ACTION_DIAL only prefills the dialer and the driver still taps call, so no call
        // permission is needed.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$dialable"))
        // Without this check, startActivity would throw when nothing can handle the intent.
        if (intent.resolveActivity(context.packageManager) == null) {
            // 设备上没有能处理拨号的应用
            Toast.makeText(context, "未找到可用的拨号应用", Toast.LENGTH_SHORT).show()
            return
        }
        // Any exception from the launch is caught here and shown as a toast.
        runCatching { context.startActivity(intent) }.onFailure {
            Toast.makeText(context, "无法打开拨号应用", Toast.LENGTH_SHORT).show()
        }
    }
}

/** The number as digits for a tel: URI ("400-820-6688" -> "4008206688"); null when it is no valid phone number. */
internal fun dispatchDialNumber(raw: String): String? =
    OfficialContactStore.normalizePhone(raw)?.filter { it.isDigit() }
