/*
 * Data holder pairing a driver's work number with a phone number.
 */
package com.syrania.youxiaojiang.driver.ui.screens.login

data class DriverLoginIdentity(val workNo: String, val phone: String)
