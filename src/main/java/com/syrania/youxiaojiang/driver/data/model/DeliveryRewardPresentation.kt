/*
 * Pairs a display label with a reward amount that may be null.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

data class DeliveryRewardPresentation(
    val label: String,
    val amount: BigDecimal?
)
