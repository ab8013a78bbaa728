/*
 * Rewrites each successful JSON response from the server's envelope into the bare payload and
 * turns envelope-level failures into HTTP errors. intercept filters by status and content type,
 * then hands the body text to unwrap. unwrap either passes the text through, extracts data, or
 * builds an error body. Its optional code and message then override those of the original
 * response.
 */
package com.syrania.youxiaojiang.driver.data.api

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Unwraps { code, msg, data } and { success, data, error } envelopes into the bare data payload.
 * Business failures are rewritten as { success:false, error } with an HTTP error status.
 */
class ApiUnwrapInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // Non-2xx responses are returned untouched, so only envelopes inside successful HTTP
        // responses are inspected.
        if (!response.isSuccessful) return response

        val contentType = response.body?.contentType()?.toString().orEmpty()
        if (!contentType.contains("json", ignoreCase = true)) return response

        // string() consumes the body, so every path below returns a response that carries a new
        // body; a response without a body is returned as it is.
        val raw = response.body?.string() ?: return response
        val unwrapped = unwrap(raw)
        val responseBody = unwrapped.body.toResponseBody("application/json; charset=utf-8".toMediaTypeOrNull())

        return response.newBuilder()
            .code(unwrapped.httpCode ?: response.code)
            .message(unwrapped.message ?: response.message)
            .body(responseBody)
            .build()
    }

    private fun unwrap(raw: String): UnwrapResult {
        val trimmed = raw.trim()
        // Arrays and non-object text pass through unchanged, as does any text that fails to parse
        // in the catch below.
        if (!trimmed.startsWith("{")) return UnwrapResult(raw)

        return try {
            val root = JSONObject(trimmed)
            // Only objects shaped as code with data, or success with data or error, count as
            // envelopes; for example {"code":0} alone is returned unchanged.
            if (!((root.has("code") && root.has("data")) || (root.has("success") && (root.has("data") || root.has("error"))))) {
                return UnwrapResult(raw)
            }
            // When both keys exist, code wins: 0 means success and any other number means failure.
            // Without code, the success flag decides.
            val business = if (root.has("code")) root.optInt("code", 0) == 0 else root.optBoolean("success", true)
            if (!business) {
                // Message falls back from msg to error to message, then the default text.
                // A JSON null counts as missing (optString alone would give the text "null").
                fun text(key: String, fallback: String) = if (root.isNull(key)) fallback else root.optString(key, fallback)
                val message = text("msg", text("error", text("message", "请求失败")))
                // Example: {"code":401,"msg":"expired","data":null} yields body
                // {"error":"expired","success":false} with HTTP 401; the same envelope with code
                // 500 yields 400.
                val httpCode = apiEnvelopeFailureHttpCode(
                    bizCode = root.takeIf { it.has("code") }?.optInt("code", 1),
                    message = message
                )
                return UnwrapResult(
                    body = JSONObject().put("error", message).put("success", false).toString(),
                    httpCode = httpCode,
                    message = message.ifBlank { "Business Error" }
                )
            }
            // Missing or JSON-null data becomes an empty object, so a successful envelope always
            // produces a JSON body.
            val data = if (root.has("data") && root.isNull("data").not()) root.opt("data") else JSONObject()
            // A scalar payload is wrapped, so data 5 becomes {"value":5}; objects and arrays are
            // emitted as they are.
            val body = when (data) {
                is JSONObject -> data.toString()
                is JSONArray -> data.toString()
                else -> JSONObject().put("value", data).toString()
            }
            UnwrapResult(body)
        } catch (_: JSONException) {
            UnwrapResult(raw)
        }
    }

    private data class UnwrapResult(
        val body: String,
        val httpCode: Int? = null,
        val message: String? = null
    )
}

/**
 * Maps only business code 401 to HTTP 401. Every other code, and the null code from success-style
 * envelopes, gives 400.
 */
fun apiEnvelopeFailureHttpCode(bizCode: Int?, message: String): Int =
    if (bizCode == 401) 401 else 400
