package com.syrania.youxiaojiang.driver.ui.state

import java.util.concurrent.atomic.AtomicLong

/** Lets only the newest of overlapping loads write its result. */
class LatestRequestGate {
    private val latest = AtomicLong(0L)

    /** Starts a request and returns its token; earlier tokens stop being current. */
    fun begin(): Long = latest.incrementAndGet()

    fun isCurrent(token: Long): Boolean = latest.get() == token
}
