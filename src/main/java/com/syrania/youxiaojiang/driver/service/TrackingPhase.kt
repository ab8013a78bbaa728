/*
 * Enumerates the states a tracking run can be in, including its failure outcomes.
 */
package com.syrania.youxiaojiang.driver.service

enum class TrackingPhase {
    STOPPED,
    STARTING,
    WAITING,
    SENDING,
    REPORTED,
    QUEUED,
    REJECTED,
    ERROR
}
