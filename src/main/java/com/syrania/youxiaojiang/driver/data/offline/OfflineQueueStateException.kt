/*
 * Base type for failures in the offline queue's stored state.
 */
package com.syrania.youxiaojiang.driver.data.offline

open class OfflineQueueStateException(message: String) : IllegalStateException(message)
