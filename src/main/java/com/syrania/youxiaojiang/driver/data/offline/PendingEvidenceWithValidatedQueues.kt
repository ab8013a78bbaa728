/*
 * Always reports true and reads or writes nothing.
 */
package com.syrania.youxiaojiang.driver.data.offline

private object PendingEvidenceWithValidatedQueues : () -> Boolean {
    override fun invoke(): Boolean = true
}
