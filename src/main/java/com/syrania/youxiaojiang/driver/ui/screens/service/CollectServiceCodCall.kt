/*
 * Reports the received cash-on-delivery amount and optional reference to the driver service API
 * for the service id held in dlgId.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.ServiceCodReportRequest
import java.math.BigDecimal

/**
 * A null dlgId throws IllegalStateException before any request is sent.
 */
internal suspend fun collectServiceCodCall(
    receivedAmount: BigDecimal,
    reference: String?,
    dlgId: MutableState<Long?>
) = NetworkModule.driverServiceApi
    .collect(checkNotNull(dlgId.value), ServiceCodReportRequest(receivedAmount, reference))
