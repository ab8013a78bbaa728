/*
 * Sends a service quote request for the service id held in dlgId through the driver service API.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import androidx.compose.runtime.MutableState
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.ServiceQuoteRequest

/**
 * Throws IllegalStateException without calling the API when dlgId holds null.
 */
internal suspend fun quoteServiceCall(
    request: ServiceQuoteRequest,
    dlgId: MutableState<Long?>
) = NetworkModule.driverServiceApi
    .quote(checkNotNull(dlgId.value), request)
