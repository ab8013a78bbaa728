/*
 * Decides whether a location fix is good enough to use, and fetches the device's current precise
 * fix. Every check goes through isTrustedLocationMetadata, which needs a real coordinate, a
 * non-mock source, a finite positive accuracy under a limit, and a capture time inside a window.
 * The public wrappers only choose the limits and the reference clock: tracking allows 120 s and
 * 100 m, fulfillment allows 30 s and 50 m. currentPreciseLocation asks the fused provider for a
 * fresh high-accuracy fix and falls back to lastKnownPreciseLocation, and either result must pass
 * the fulfillment check. No state is kept between calls.
 */
package com.syrania.youxiaojiang.driver.service

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

object DriverLocation {
    private const val MAX_TRACKING_LOCATION_AGE_MS = 120_000L
    private const val MAX_FULFILLMENT_LOCATION_AGE_MS = 30_000L
    private const val MAX_TRACKING_ACCURACY_METERS = 100f
    private const val MAX_FULFILLMENT_ACCURACY_METERS = 50f
    private const val MAX_FUTURE_SKEW_MS = 10_000L

    /**
     * Only fine location counts, so with coarse permission alone both fetchers return null.
     */
    fun hasPrecisePermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(
            ctx,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Only the exact pair (0.0, 0.0) is excluded, so (0.0, 12.5) still passes while NaN, infinite
     * or out-of-range values fail.
     */
    fun hasRealCoordinate(lat: Double, lng: Double): Boolean =
        !lat.isNaN() &&
            !lat.isInfinite() &&
            !lng.isNaN() &&
            !lng.isInfinite() &&
            lat in -90.0..90.0 &&
            lng in -180.0..180.0 &&
            !(lat == 0.0 && lng == 0.0)

    /**
     * A null location gives false, because the let yields null and null == true is false. For
     * example, a fix 90 s old with 80 m accuracy passes here but fails isFulfillmentLocation.
     */
    fun isRealLocation(
        location: Location?,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = location?.let {
        isTrustedLocationMetadata(
            lat = it.latitude,
            lng = it.longitude,
            capturedAtMillis = it.time,
            accuracyMeters = it.accuracy,
            hasAccuracy = it.hasAccuracy(),
            isMock = LocationCompat.isMock(it),
            nowMillis = nowMillis,
            maxAgeMillis = MAX_TRACKING_LOCATION_AGE_MS,
            maxAccuracyMeters = MAX_TRACKING_ACCURACY_METERS,
        )
    } == true

    /**
     * Same field extraction as isRealLocation but with the 30 s and 50 m limits; both paths of
     * currentPreciseLocation must pass this test.
     */
    fun isFulfillmentLocation(
        location: Location?,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = location?.let {
        isTrustedLocationMetadata(
            lat = it.latitude,
            lng = it.longitude,
            capturedAtMillis = it.time,
            accuracyMeters = it.accuracy,
            hasAccuracy = it.hasAccuracy(),
            isMock = LocationCompat.isMock(it),
            nowMillis = nowMillis,
            maxAgeMillis = MAX_FULFILLMENT_LOCATION_AGE_MS,
            maxAccuracyMeters = MAX_FULFILLMENT_ACCURACY_METERS,
        )
    } == true

    /**
     * Checks stored values that have no Location object. Accuracy counts as present only when it
     * is finite, so NaN or infinite accuracy fails.
     */
    fun isTrustedLocationSnapshot(
        lat: Double,
        lng: Double,
        capturedAtMillis: Long,
        accuracyMeters: Float,
        isMock: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = isTrustedLocationMetadata(
        lat = lat,
        lng = lng,
        capturedAtMillis = capturedAtMillis,
        accuracyMeters = accuracyMeters,
        hasAccuracy = !accuracyMeters.isNaN() && !accuracyMeters.isInfinite(),
        isMock = isMock,
        nowMillis = nowMillis,
        maxAgeMillis = MAX_FULFILLMENT_LOCATION_AGE_MS,
        maxAccuracyMeters = MAX_FULFILLMENT_ACCURACY_METERS,
    )

    fun isTrustedEvidenceLocationSnapshot(
        lat: Double,
        lng: Double,
        capturedAtMillis: Long,
        accuracyMeters: Float,
        isMock: Boolean,
        evidenceCapturedAtMillis: Long,
    ): Boolean {
        // The evidence time replaces the clock, so it must be positive. For example, evidence at
        // 1_000_000 accepts fixes captured from 970_000 through 1_010_000.
        if (evidenceCapturedAtMillis <= 0L) return false
        return isTrustedLocationMetadata(
            lat = lat,
            lng = lng,
            capturedAtMillis = capturedAtMillis,
            accuracyMeters = accuracyMeters,
            hasAccuracy = !accuracyMeters.isNaN() && !accuracyMeters.isInfinite(),
            isMock = isMock,
            nowMillis = evidenceCapturedAtMillis,
            maxAgeMillis = MAX_FULFILLMENT_LOCATION_AGE_MS,
            maxAccuracyMeters = MAX_FULFILLMENT_ACCURACY_METERS,
        )
    }

    /**
     * Same as isTrustedLocationSnapshot but with the looser tracking limits.
     */
    fun isTrustedTrackingSnapshot(
        lat: Double,
        lng: Double,
        capturedAtMillis: Long,
        accuracyMeters: Float,
        isMock: Boolean,
        nowMillis: Long = System.currentTimeMillis(),
    ): Boolean = isTrustedLocationMetadata(
        lat = lat,
        lng = lng,
        capturedAtMillis = capturedAtMillis,
        accuracyMeters = accuracyMeters,
        hasAccuracy = !accuracyMeters.isNaN() && !accuracyMeters.isInfinite(),
        isMock = isMock,
        nowMillis = nowMillis,
        maxAgeMillis = MAX_TRACKING_LOCATION_AGE_MS,
        maxAccuracyMeters = MAX_TRACKING_ACCURACY_METERS,
    )

    // Allows fixes timestamped slightly in the future to tolerate clock skew.
    internal fun isTrustedLocationMetadata(
        lat: Double,
        lng: Double,
        capturedAtMillis: Long,
        accuracyMeters: Float,
        hasAccuracy: Boolean,
        isMock: Boolean,
        nowMillis: Long,
        maxAgeMillis: Long = MAX_FULFILLMENT_LOCATION_AGE_MS,
        maxAccuracyMeters: Float = MAX_FULFILLMENT_ACCURACY_METERS,
    ): Boolean {
        // Negative when the fix is stamped after nowMillis. With now 100_000, a capture at 105_000
        // gives -5_000 and is accepted, while a capture at 115_000 gives -15_000 and is rejected.
        val locationAgeMillis = nowMillis - capturedAtMillis
        // Accuracy must be strictly positive, so a reported 0 m fails, and a zero or negative
        // capture time also fails.
        return hasRealCoordinate(lat, lng) &&
            !isMock &&
            hasAccuracy &&
            !accuracyMeters.isNaN() &&
            !accuracyMeters.isInfinite() &&
            accuracyMeters > 0f &&
            accuracyMeters <= maxAccuracyMeters &&
            capturedAtMillis > 0L &&
            locationAgeMillis in (-MAX_FUTURE_SKEW_MS)..maxAgeMillis
    }

    @SuppressLint("MissingPermission")
    suspend fun currentPreciseLocation(ctx: Context): Location? {
        // Returns before any provider client is created.
        if (!hasPrecisePermission(ctx)) return null
        val appContext = ctx.applicationContext

        // Any exception from client creation, the request or the await leaves current null, so the
        // last-known fallback is tried.
        val current = try {
            val client = LocationServices.getFusedLocationProviderClient(appContext)
            val cts = CancellationTokenSource()
            // On the 8 s timeout this block yields null rather than throwing.
            withTimeoutOrNull(8_000) {
                try {
                    client.getCurrentLocation(
                        Priority.PRIORITY_HIGH_ACCURACY,
                        cts.token,
                    ).await()
                } finally {
                    // Runs on success, failure or timeout, so the pending provider request is
                    // always cancelled.
                    cts.cancel()
                }
            }
        } catch (_: Throwable) {
            // A cancelled caller stops here instead of going on with the last known fix.
            currentCoroutineContext().ensureActive()
            null
        }

        // A fresh fix that fails fulfillment, such as one with 70 m accuracy, is not returned and
        // falls through to the last known fix.
        if (current != null && isFulfillmentLocation(current)) return current

        // Last-known fixes are filtered only with the tracking limits, so they are checked again
        // here. For example, a fix 60 s old passes tracking but is rejected here.
        val lastKnown = lastKnownPreciseLocation(appContext) ?: return null
        return lastKnown.takeIf(::isFulfillmentLocation)
    }

    fun lastKnownPreciseLocation(ctx: Context): Location? {
        if (!hasPrecisePermission(ctx)) return null
        // A failure, or a service that is not a LocationManager, gives null.
        val manager = try {
            ctx.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        } catch (_: Throwable) {
            null
        } ?: return null

        // Disabled or throwing providers are skipped, only fixes passing the tracking check are
        // kept, and the newest by capture time wins whatever its provider; if none remain, the
        // result is null.
        return listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).mapNotNull { provider ->
            try {
                if (!manager.isProviderEnabled(provider)) return@mapNotNull null
                @Suppress("MissingPermission")
                manager.getLastKnownLocation(provider)
            } catch (_: Throwable) {
                null
            }
        }.filter(::isRealLocation)
            .maxByOrNull { it.time }
    }
}
