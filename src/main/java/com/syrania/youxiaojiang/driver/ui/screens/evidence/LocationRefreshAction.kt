/*
 * Wraps a location refresh as a zero-argument callback. Each invocation launches a new coroutine
 * in scope that calls refreshLocation with the photo and location states, so invoke returns at
 * once and the states are updated from within the coroutine.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import android.graphics.Bitmap

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 在界面协程中重新获取当前位置。
internal class LocationRefreshAction(
    private val scope: CoroutineScope,
    private val ctx: android.content.Context,
    private val photoBitmap: MutableState<Bitmap?>,
    private val pendingPhotoFile: MutableState<File?>,
    private val photoUrl: MutableState<String>,
    private val locating: MutableState<Boolean>,
    private val lat: MutableDoubleState,
    private val lng: MutableDoubleState,
    private val locationCapturedAt: MutableLongState,
    private val locationAccuracyMeters: MutableFloatState,
    private val locationIsMock: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The states are passed as shared references, so every holder of these states sees the
            // values refreshLocation writes; the trailing true is passed as given.
            refreshLocation(
                ctx, photoBitmap, pendingPhotoFile, photoUrl, locating, lat, lng,
                locationCapturedAt, locationAccuracyMeters, locationIsMock, true,
            )
        }
    }
}
