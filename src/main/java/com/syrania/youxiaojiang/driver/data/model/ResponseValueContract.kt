/*
 * Both helpers parse the value's trimmed string form as a BigDecimal and turn any thrown exception
 * into null.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal
import java.math.RoundingMode

/** Strictly validates values read back from responses; anything invalid yields null. */
object ResponseValueContract {
    private val MAX_MONEY = BigDecimal("9999999999.99")

    @JvmStatic
    fun exactPositiveId(value: Any?): Long? {
        return try {
            val raw = value?.toString()?.trim() ?: return null
            // longValueExact throws on fractions such as "1.5" and on values outside the Long
            // range; zero and negative ids are then filtered to null.
            BigDecimal(raw).longValueExact().takeIf { it > 0L }
        } catch (_: Throwable) {
            null
        }
    }

    @JvmStatic
    fun nonNegativeMoney(value: Any?): BigDecimal? {
        return try {
            val raw = value?.toString()?.trim() ?: return null
            // UNNECESSARY rounding throws when more than two decimals would be lost, so "1.005"
            // yields null while "3" becomes 3.00.
            val money = BigDecimal(raw).setScale(2, RoundingMode.UNNECESSARY)
            if (money.signum() < 0 || money > MAX_MONEY) null else money
        } catch (_: Throwable) {
            null
        }
    }
}
