package com.syrania.youxiaojiang.driver.data.offline

/**
 * Raised when the stored offline queue fails an integrity check.
 */
class OfflineQueueIntegrityException(message: String) :
    OfflineQueueStateException(message)
