/*
 * Exception for sync failures, with an optional underlying cause.
 */
package com.syrania.youxiaojiang.driver.data.offline

class TerminalSyncException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
