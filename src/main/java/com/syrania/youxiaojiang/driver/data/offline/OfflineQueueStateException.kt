package com.syrania.youxiaojiang.driver.data.offline

/**
 * Extends IllegalStateException, so generic state-error handlers catch it too.
 */
internal open class OfflineQueueStateException(message: String) : IllegalStateException(message)
