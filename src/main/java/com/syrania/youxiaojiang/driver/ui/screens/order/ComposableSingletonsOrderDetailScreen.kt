/*
 * Holds fixed composable lambdas for the order detail screen: a bold title, a back icon and the
 * contents of its action buttons. Each is a val of a Kotlin object, so it is built once and every
 * caller shares the same lambda instance. The RowScope lambdas only supply children; the button
 * that hosts them owns the click handling, enabled state and outer layout. Every icon here has a
 * null contentDescription, so the text beside it is the only label.
 */
@file:Suppress("FunctionName")

package com.syrania.youxiaojiang.driver.ui.screens.order

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable lambda singletons used by OrderDetailScreen.
object ComposableSingletonsOrderDetailScreenKt {
    /**
     * Takes no parameters, so the title is the same for every order and cannot show order data.
     */
    internal val titleText: @Composable () -> Unit = {
        Text("订单详情", fontWeight = FontWeight.Bold)
    }

    /**
     * Only the icon; the enclosing navigation control must supply the click action and any
     * accessibility label.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }

    /**
     * The RowScope receiver places these children side by side. This is the compact size: an 18dp
     * icon, a 6dp gap and 13sp text. The plaza and scan buttons use 20dp, 8dp and 16sp bold.
     */
    internal val navigateButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Map, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("一键导航", fontSize = 13.sp)
    }

    /**
     * Uses the same compact 18dp icon, 6dp gap and 13sp text as navigateButtonContent, so the two
     * compact buttons match in size.
     */
    internal val callRecipientButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Call, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("联系收件人", fontSize = 13.sp)
    }

    /**
     * Reuses the Map icon from navigateButtonContent, but in the larger 20dp, 8dp, 16sp bold form.
     */
    internal val goToPlazaButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Map, null, Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("去任务广场接单", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Text only, with no icon, at 14sp and not bold, so it is smaller than the bold 16sp labels.
     */
    internal val uploadPickupEvidenceText: @Composable RowScope.() -> Unit = {
        Text("到进行中上传取货凭证", fontSize = 14.sp)
    }

    internal val scanDeliverButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.QrCodeScanner, null, Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("扫码送达", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Shares the 14sp text-only form of uploadPickupEvidenceText.
     */
    internal val uploadDeliveryEvidenceText: @Composable RowScope.() -> Unit = {
        Text("到进行中上传送达凭证", fontSize = 14.sp)
    }
}
