/*
 * Marks queue-state failures that came from a failed local save.
 */
package com.syrania.youxiaojiang.driver.data.offline

internal class OfflineQueuePersistenceException(message: String) : OfflineQueueStateException(message)
