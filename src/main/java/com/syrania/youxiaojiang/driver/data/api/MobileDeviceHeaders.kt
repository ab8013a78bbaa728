/*
 * Builds the fixed set of device-identity request headers. The device id is validated, and each
 * descriptive value is reduced to printable ASCII within a length cap.
 */
package com.syrania.youxiaojiang.driver.data.api

const val MOBILE_APP_KEY_HEADER = "X-HS-App-Key"
const val MOBILE_DEVICE_ID_HEADER = "X-HS-Device-Id"
const val MOBILE_DEVICE_NAME_HEADER = "X-HS-Device-Name"
const val MOBILE_DEVICE_MODEL_HEADER = "X-HS-Device-Model"
const val MOBILE_OS_VERSION_HEADER = "X-HS-OS-Version"
const val MOBILE_APP_VERSION_HEADER = "X-HS-App-Version"
const val MOBILE_APP_KEY = "yxj_driver"

fun mobileDeviceHeaders(
    deviceId: String,
    deviceName: String,
    deviceModel: String,
    osVersion: String,
    appVersion: String
): Map<String, String> {
    // Accepts only 8 to 100 characters drawn from letters, digits, dot, underscore, colon and
    // hyphen. Anything else makes require throw IllegalArgumentException before any header is
    // built.
    require(deviceId.matches(Regex("^[A-Za-z0-9._:-]{8,100}$"))) {
        "Invalid installation identity"
    }
    // linkedMapOf keeps the headers in insertion order.
    return linkedMapOf(
        MOBILE_APP_KEY_HEADER to MOBILE_APP_KEY,
        MOBILE_DEVICE_ID_HEADER to deviceId,
        MOBILE_DEVICE_NAME_HEADER to asciiHeaderValue(deviceName, "YXJ Driver Android", 100),
        MOBILE_DEVICE_MODEL_HEADER to asciiHeaderValue(deviceModel, "Android device", 100),
        MOBILE_OS_VERSION_HEADER to asciiHeaderValue(osVersion, "Android", 30),
        MOBILE_APP_VERSION_HEADER to asciiHeaderValue(appVersion, "unknown", 30)
    )
}

/**
 * Trims the input and replaces every char outside codes 32 to 126 with '_'. It then cuts the
 * result to maxLength and trims again, because the cut can leave a trailing space. For example, "
 * Pixel 7 ™ " becomes "Pixel 7 _". Only a null or blank result falls back, so "设备" gives "__"
 * rather than the fallback.
 */
fun asciiHeaderValue(raw: String?, fallback: String, maxLength: Int): String =
    (raw ?: "").trim()
        .map { c -> if (c.code in 32..126) c else '_' }
        .joinToString("")
        .take(maxLength)
        .trim()
        .ifBlank { fallback.take(maxLength) }
