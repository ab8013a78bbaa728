@file:JvmName("ApiUnwrapInterceptorKt")

package com.syrania.youxiaojiang.driver.data.api

/**
 * Only business code 401 maps to 401; every other failure, including success:false envelopes,
 * becomes 400.
 */
fun apiEnvelopeFailureHttpCode(bizCode: Int?, message: String): Int =
    if (bizCode == 401) 401 else 400
