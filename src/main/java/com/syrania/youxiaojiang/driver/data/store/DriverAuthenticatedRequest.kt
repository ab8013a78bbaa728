/*
 * Pairs an optional bearer token with the account session it belongs to.
 */
package com.syrania.youxiaojiang.driver.data.store

class DriverAuthenticatedRequest(
    val bearerToken: String?,
    val account: DriverAccountSession
)
