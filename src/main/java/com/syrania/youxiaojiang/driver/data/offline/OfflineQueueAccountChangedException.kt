/*
 * Subtype of OfflineQueueStateException, so catches of that base type also cover it.
 */
package com.syrania.youxiaojiang.driver.data.offline

class OfflineQueueAccountChangedException(message: String) :
    OfflineQueueStateException(message)
