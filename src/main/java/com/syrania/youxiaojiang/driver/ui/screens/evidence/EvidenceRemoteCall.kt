/*
 * Sends a driver's fulfilment step to the server: first a heartbeat built from one location
 * sample, then a pickup, delivery or generic evidence call chosen by type. The delivery branch
 * reads the Compose state holders when invoked, so it submits whatever photo, location, remark and
 * COD values the screen holds at that moment. Exceptions from the network calls are not caught
 * here and reach the caller, and a heartbeat that throws stops the action call from being made.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DeliveryCompletionRequest
import com.syrania.youxiaojiang.driver.data.model.DriverLocationPayload
import com.syrania.youxiaojiang.driver.data.model.DriverLocationSample

import java.math.BigDecimal

internal class EvidenceRemoteCall(
    private val locationSample: DriverLocationSample,
    private val type: String,
    private val taskId: Long,
    private val requestId: String,
    private val body: Map<String, Any?>,
    private val codReceivedAmount: BigDecimal?,
    private val photoUrl: MutableState<String>,
    private val photoReceiptToken: MutableState<String>,
    private val lat: MutableDoubleState,
    private val lng: MutableDoubleState,
    private val locationAccuracyMeters: MutableFloatState,
    private val locationCapturedAt: MutableLongState,
    private val locationIsMock: MutableState<Boolean>,
    private val photoCapturedAt: MutableLongState,
    private val remark: MutableState<String>,
    private val codFlag: MutableState<Boolean>,
    private val codCollectionReference: MutableState<String>,
) {
    suspend operator fun invoke() {
        // 先用本次定位采样发送在线心跳，再提交对应的履约动作。
        val heartbeat = DriverLocationPayload.onlineHeartbeat(locationSample)
        NetworkModule.driverP1Api.goOnline(heartbeat)

        // Only the exact strings "pickup" and "delivery" get their own endpoints; any other type
        // string goes to the generic evidence upload.
        when (type) {
            "pickup" -> {
                NetworkModule.driverP1Api.picked(taskId, requestId, body)
            }
            "delivery" -> {
                val remarkText = remark.value
                // The COD reference is trimmed and the remark is not, and both become null when
                // blank, so "  " sends null while " A1 " sends the reference "A1" but a remark "
                // A1 " unchanged.
                val codReferenceText = codCollectionReference.value.trim()
                // A false COD flag is sent as null rather than false, and the Float accuracy is
                // widened to Double for the request.
                NetworkModule.driverP1Api.delivered(
                    taskId,
                    requestId,
                    DeliveryCompletionRequest(
                        requestId,
                        photoUrl.value,
                        photoReceiptToken.value,
                        lat.doubleValue,
                        lng.doubleValue,
                        locationAccuracyMeters.floatValue.toDouble(),
                        locationCapturedAt.longValue,
                        locationIsMock.value,
                        photoCapturedAt.longValue,
                        remarkText.ifBlank { null },
                        if (codFlag.value) true else null,
                        codReceivedAmount,
                        codReferenceText.ifBlank { null }
                    )
                )
            }
            else -> {
                // Copying leaves the caller's body map unchanged, and the three keys set next
                // overwrite any entries of the same name already in body.
                val map = body.toMutableMap()
                map["taskId"] = taskId
                map["type"] = type
                map["imageUrl"] = photoUrl.value
                NetworkModule.driverP1Api.uploadEvidence(map)
            }
        }
    }
}
