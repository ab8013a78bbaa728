/*
 * Suspends while asking the driver service API to mark task `id` as departed.
 */
package com.syrania.youxiaojiang.driver.ui.screens.service

import com.syrania.youxiaojiang.driver.data.api.NetworkModule

internal suspend fun departTask(
    id: Long
) = NetworkModule.driverServiceApi.depart(id)
