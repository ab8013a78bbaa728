/*
 * Decides whether a sync failure should be retried and reduces any failure to a short message.
 */
package com.syrania.youxiaojiang.driver.data.offline

import java.io.IOException
import retrofit2.HttpException

internal fun Throwable.isRetryableOfflineSyncError(): Boolean = when (this) {
    is IOException -> true
    is HttpException -> code() >= 500 || code() == 408 || code() == 429 || code() == 401
    else -> false
}

internal fun Throwable.toOfflineSyncErrorMessage(): String {
    val raw = when (this) {
        is HttpException -> runCatching { response()?.errorBody()?.string() }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: message()
        else -> message ?: javaClass.simpleName
    }
    // For HTTP errors a non-blank response body is preferred over the status message; the result
    // is capped at 160 characters.
    return raw.take(160)
}
