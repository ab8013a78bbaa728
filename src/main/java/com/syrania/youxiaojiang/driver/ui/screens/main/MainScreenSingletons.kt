package com.syrania.youxiaojiang.driver.ui.screens.main

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 扫码按钮图标
internal val scanIcon: @Composable () -> Unit = {
    androidx.compose.material3.Icon(
        imageVector = Icons.Filled.QrCodeScanner,
        contentDescription = "扫码",
        modifier = Modifier.size(26.dp)
    )
}
