/*
 * Decides whether an order-detail response identifies an order, and whether a load error says the
 * order is missing, first by HTTP code and then by error text.
 */
package com.syrania.youxiaojiang.driver.ui.screens.order

import java.math.BigDecimal
import java.util.Locale

import retrofit2.HttpException

object OrderDetailLoadPolicy {
    fun hasAuthoritativeOrder(response: Map<String, Any?>): Boolean {
        // Prefer the nested "order" map when present, otherwise inspect the response itself.
        val order = response["order"] as? Map<*, *>
        val candidate = order?.entries?.associate { it.key.toString() to it.value } ?: response
        val hasId = exactPositiveLong(candidate["id"]) != null
        val orderNo = candidate["orderNo"]?.toString()?.trim().orEmpty()
        val status = candidate["status"]?.toString()?.trim().orEmpty()
        // A positive whole id alone is enough; otherwise both orderNo and status must be
        // non-blank, so {"orderNo": "A1"} without a status fails.
        return hasId || (orderNo.isNotBlank() && status.isNotBlank())
    }

    fun isExplicitNotFound(error: Throwable): Boolean {
        if (error is HttpException && error.code() == 404) return true
        // HTTP codes other than 404 and 400 never count as not-found; 400 responses and non-HTTP
        // errors go on to text matching.
        if (error is HttpException && error.code() != 400) return false
        val message = buildString {
            append(error.message.orEmpty())
            if (error is HttpException) {
                append(' ')
                append(runCatching { error.response()?.errorBody()?.string() }.getOrNull().orEmpty())
            }
        }
        val normalized = message.lowercase(Locale.ROOT)
        return normalized.contains("不存在") ||
            normalized.contains("未找到") ||
            normalized.contains("已删除") ||
            normalized.contains("not found")
    }

    private fun exactPositiveLong(value: Any?): Long? {
        return try {
            // Null, fractional values like "12.5", zero and negatives all give null, while "12.0"
            // gives 12.
            BigDecimal(value?.toString()?.trim()).longValueExact().takeIf { it > 0L }
        } catch (e: Throwable) {
            null
        }
    }
}
