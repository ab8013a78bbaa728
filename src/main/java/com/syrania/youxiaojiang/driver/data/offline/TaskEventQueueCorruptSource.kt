/*
 * Names which queue store a corrupt entry or blocker came from.
 */
package com.syrania.youxiaojiang.driver.data.offline

enum class TaskEventQueueCorruptSource { PENDING, FAILED, INTEGRITY_INDEX, QUARANTINE }
