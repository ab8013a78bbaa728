package com.syrania.youxiaojiang.driver.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp
import com.syrania.youxiaojiang.driver.ui.theme.YxjColor

/** Chat media as text: an image shows as a labelled link, a video opens in a player app. */
@Composable
fun ChatReplyMedia(msgType: String, content: String) {
    val ctx = LocalContext.current
    if (msgType == "video") {
        Text(
            "[视频] 点击播放",
            color = YxjColor.textPrimary,
            fontSize = 14.sp,
            textDecoration = TextDecoration.Underline,
            modifier = Modifier.clickable {
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            },
        )
    } else {
        Text("[图片] $content", color = YxjColor.textPrimary, fontSize = 14.sp)
    }
}
