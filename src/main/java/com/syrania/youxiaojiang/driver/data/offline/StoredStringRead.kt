/*
 * Result of reading a preference string, flagging wrong-typed values and keeping the original.
 */
package com.syrania.youxiaojiang.driver.data.offline

internal data class StoredStringRead(
    val value: String,
    val typeCorrupt: Boolean,
    val storedValue: Any?
)
