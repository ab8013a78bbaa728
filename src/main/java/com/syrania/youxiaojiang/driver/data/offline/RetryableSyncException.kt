/*
 * IOException subtype marking an offline sync failure as retryable.
 */
package com.syrania.youxiaojiang.driver.data.offline

import java.io.IOException

class RetryableSyncException(message: String, cause: Throwable? = null) : IOException(message, cause)
