/*
 * Builds the key-value request bodies for driver location reports and order actions, mostly by
 * projecting a DriverLocationSample through common with a caller-chosen latitude/longitude key
 * pair and then appending action-specific fields with Map plus. Online and online heartbeat use
 * currentLat/currentLng, while the other location methods use lat/lng; cancel carries no location
 * at all. Every method taking a requestId passes it through requireRequestId, which throws
 * IllegalArgumentException when DriverRequestId.normalize returns null, so no map is returned with
 * a missing id.
 */
package com.syrania.youxiaojiang.driver.data.model

/**
 * 司机侧位置/动作请求体的构建入口。
 *
 * 所有带 requestId 的写动作必须经本类产出报文，requestId 须为规范 UUID v4。
 */
object DriverLocationPayload {

    /** 上班：位置字段为 currentLat/currentLng，附带接单距离。 */
    fun online(sample: DriverLocationSample, preferredDistanceKm: Int): Map<String, Any> =
        common(sample, latKey = "currentLat", lngKey = "currentLng") +
            mapOf("preferredDistanceKm" to preferredDistanceKm)

    /** 心跳：位置字段为 lat/lng。 */
    fun heartbeat(sample: DriverLocationSample): Map<String, Any> =
        common(sample, latKey = "lat", lngKey = "lng")

    /** 在线心跳：位置字段为 currentLat/currentLng。 */
    fun onlineHeartbeat(sample: DriverLocationSample): Map<String, Any> =
        common(sample, latKey = "currentLat", lngKey = "currentLng")

    /** 到达起点：位置字段加 requestId。 */
    fun arrived(sample: DriverLocationSample, requestId: String): Map<String, Any> =
        common(sample, latKey = "lat", lngKey = "lng") + ("requestId" to requireRequestId(requestId))

    /** 带证据时间的动作：位置字段加证据采集时间与 requestId。 */
    fun evidenceAction(
        sample: DriverLocationSample,
        evidenceCapturedAtMillis: Long,
        requestId: String
    ): Map<String, Any> {
        // Zero or negative times fail with IllegalArgumentException before any map is built, so 0L
        // is rejected even if the sample is valid.
        require(evidenceCapturedAtMillis > 0L) { "evidenceCapturedAt必须是有效时间" }
        // The added keys differ from those produced by common, so Map plus appends them without
        // overwriting any location field; an invalid requestId throws while the right-hand map is
        // being built.
        return common(sample, latKey = "lat", lngKey = "lng") +
            mapOf(
                "evidenceCapturedAt" to evidenceCapturedAtMillis,
                "requestId" to requireRequestId(requestId)
            )
    }

    /** 取消：原因去空白后截断到 200 字符，附带 requestId。 */
    fun cancel(reason: String, requestId: String): Map<String, Any> = mapOf(
        "reason" to reason.trim().take(200),
        "requestId" to requireRequestId(requestId)
    )

    /**
     * 写动作强制要求规范 UUID：无则抛错，绝不让 null 静默进入报文。
     */
    private fun requireRequestId(requestId: String): String =
        requireNotNull(DriverRequestId.normalize(requestId)) {
            "requestId必须是规范UUID v4"
        }

    /** 公共位置字段：经纬度、精度、采集时间与模拟位置标记。 */
    private fun common(sample: DriverLocationSample, latKey: String, lngKey: String): Map<String, Any> =
        mapOf(
            latKey to sample.lat,
            lngKey to sample.lng,
            "accuracy" to sample.accuracyMeters,
            // 两键同值
            "capturedAt" to sample.capturedAtMillis,
            "timestamp" to sample.capturedAtMillis,
            "mockLocation" to sample.mockLocation
        )
}
