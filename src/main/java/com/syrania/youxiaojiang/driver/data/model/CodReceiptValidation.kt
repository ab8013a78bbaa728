/*
 * Holds either a parsed amount or an error message from validation.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.math.BigDecimal

data class CodReceiptValidation(
    val amount: BigDecimal? = null,
    val error: String? = null,
) {
    val isValid: Boolean
        get() = amount != null && error == null
}
