/*
 * Runs a foreground service that, once a logged-in session is captured, subscribes to
 * high-accuracy fused location updates and sends each accepted fix to the driver API. Control
 * moves from onStartCommand, through permission and foreground checks, to requestLocationUpdates.
 * Its callback drives reportLocation, which caches a snapshot in the companion, uploads on an IO
 * coroutine and, on retryable errors, saves the point to PendingLocationQueue. Any failure that
 * makes tracking untrustworthy goes through failClosedOffline. The captured session and the
 * trackingRun id guard every asynchronous step, so results from an older run or a changed session
 * have no effect.
 */
package com.syrania.youxiaojiang.driver.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.location.LocationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.syrania.youxiaojiang.driver.MainActivity
import com.syrania.youxiaojiang.driver.R
import com.syrania.youxiaojiang.driver.data.api.NetworkModule
import com.syrania.youxiaojiang.driver.data.model.DriverLocationPayload
import com.syrania.youxiaojiang.driver.data.model.DriverLocationSample
import com.syrania.youxiaojiang.driver.data.offline.PendingLocationPoint
import com.syrania.youxiaojiang.driver.data.offline.PendingLocationQueue
import com.syrania.youxiaojiang.driver.data.store.DriverAccountSession
import com.syrania.youxiaojiang.driver.data.store.TokenStore
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * 前台定位服务：持续获取定位并向调度中心上报；定位失败时记录错误、通知后端下线并停止服务。
 */
class LocationService : Service() {

    /**
     * Session captured at start; reportLocation and failClosedOffline compare it with TokenStore,
     * so a logout or account switch stops work tied to the old session.
     */
    private var activeSession: DriverAccountSession? = null
    /**
     * Id returned by driverTrackingMonitor.begin for the current start; asynchronous steps copy it
     * and compare later, so after a restart older callbacks cannot act on the new run.
     */
    internal var trackingRun: Long = 0L

    /**
     * SupervisorJob keeps one failed upload from cancelling the others; onDestroy cancels the
     * whole scope, ending uploads still in flight.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy, so the client is built on first use, when the service already has a Context.
     */
    private val client: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(this)
    }

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A batched result can hold several fixes; only the newest is reported, and an empty
            // result is skipped.
            val loc = result.lastLocation ?: return
            reportLocation(loc)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 只允许已登录且 ownerUid 有效的会话启动定位服务；缺少精确定位权限时直接失败关闭。
        val session = TokenStore.captureSession()
        // Zero or negative ownerUid counts as no valid driver, so nothing is tracked.
        if (!session.loggedIn || session.ownerUid <= 0L) {
            // startForegroundService promises startForeground even when the service stops at once.
            runCatching { startForeground(NOTIF_ID, buildNotification()) }
            stopSelf()
            return START_NOT_STICKY
        }
        activeSession = session
        // begin runs before the permission check, so even an immediate failure is recorded under
        // this run.
        trackingRun = driverTrackingMonitor.begin(session.ownerUid, session.generation)
        if (!DriverLocation.hasPrecisePermission(this)) {
            runCatching { startForeground(NOTIF_ID, buildNotification()) }
            failClosedOffline("精确定位权限不可用")
            return START_NOT_STICKY
        }
        // If startForeground throws, runCatching turns the throw into a fail-closed stop instead
        // of a crash.
        val startedForeground = runCatching {
            startForeground(NOTIF_ID, buildNotification())
        }.isSuccess
        if (!startedForeground) {
            failClosedOffline("定位前台服务启动失败")
            return START_NOT_STICKY
        }
        // Updates come about every 30 s, never faster than 15 s, and may be batched for up to 60
        // s, so one callback can deliver several fixes.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            30_000L, // 30s 一次
        ).setMinUpdateIntervalMillis(15_000L)
            .setMaxUpdateDelayMillis(60_000L)
            .build()
        // Copy of the run id lets the task listeners tell whether the service was restarted before
        // the task finished.
        val requestRun = trackingRun
        runCatching {
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())
                .addOnSuccessListener {
                    driverTrackingMonitor.waiting(requestRun)
                }
                .addOnFailureListener {
                    // A failure from an older run, or after the session changed, is ignored so it
                    // cannot shut down a newer run.
                    if (requestRun != trackingRun || !TokenStore.matches(session)) return@addOnFailureListener
                    failClosedOffline("定位监听启动失败")
                }
        }.onFailure { e ->
            Log.e(TAG, "requestLocationUpdates fail", e)
            // Covers a synchronous throw from requestLocationUpdates, such as a SecurityException,
            // which the task listeners never see.
            failClosedOffline("定位监听启动失败")
        }
        // START_STICKY lets the system recreate the service; onStartCommand then captures the
        // session again and repeats every check.
        return START_STICKY
    }

    override fun onDestroy() {
        // Wrapped so that a failure while unregistering does not skip the rest of the cleanup.
        runCatching { client.removeLocationUpdates(callback) }
        driverTrackingMonitor.stopped(trackingRun)
        // Cleared so lastTrustedFulfillmentSnapshot returns null once the service is gone.
        lastSnapshot = null
        scope.cancel()
        super.onDestroy()
    }

    private fun reportLocation(loc: Location) {
        val session = activeSession ?: return
        // Copied before the coroutine launches, because trackingRun may change while the upload is
        // in flight.
        val capturedTrackingRun = trackingRun
        // A changed session stops the service quietly, without failClosedOffline, so no offline
        // call is sent on behalf of the new session.
        if (!TokenStore.matches(session)) {
            driverTrackingMonitor.stopped(capturedTrackingRun)
            stopSelf()
            return
        }
        if (!DriverLocation.isRealLocation(loc)) {
            failClosedOffline("定位样本不可信")
            return
        }
        // A mock fix is not rejected here; the flag is kept in the snapshot and sent with the
        // sample.
        val mock = LocationCompat.isMock(loc)
        // Written before the upload, so the snapshot reflects this fix even if the upload later
        // fails.
        lastSnapshot = DriverLocationSnapshot(
            lat = loc.latitude,
            lng = loc.longitude,
            capturedAtMillis = loc.time,
            accuracyMeters = loc.accuracy,
            isMock = mock,
        )
        driverTrackingMonitor.sample(capturedTrackingRun, loc.time, loc.accuracy)
        // The callback runs on the main looper, so the network call moves to the IO scope.
        scope.launch {
            // 异步上报前再次确认会话仍然匹配。
            if (!TokenStore.matches(session)) return@launch
            val sample = DriverLocationSample(
                lat = loc.latitude,
                lng = loc.longitude,
                accuracyMeters = loc.accuracy,
                capturedAtMillis = loc.time,
                mockLocation = mock,
            )
            // runCatching also catches cancellation, which the handler rethrows so scope.cancel
            // can still end this coroutine.
            runCatching {
                // 在心跳字段之外附加精度、速度、方向与海拔。
                NetworkModule.driverApi.reportLocation(
                    DriverLocationPayload.heartbeat(sample) + mapOf(
                        "accuracy" to loc.accuracy,
                        "speed" to loc.speed,
                        "bearing" to loc.bearing,
                        "altitude" to loc.altitude,
                    )
                )
                // Checked again after the request, since the session may have changed during the
                // network call.
                if (TokenStore.matches(session)) {
                    // 仅在上报成功且会话未变时记录为已上报。
                    driverTrackingMonitor.reported(
                        capturedTrackingRun,
                        loc.time,
                        System.currentTimeMillis(),
                    )
                }
                Log.i(TAG, "location report confirmed")
            }.onFailure { e ->
                if (e is CancellationException) throw e
                if (!TokenStore.matches(session)) return@onFailure
                // Retryable errors keep the point for a later upload; any other error drops the
                // point and records it as rejected.
                if (isRetryableLocationReportError(e)) {
                    try {
                        // The session is passed along, so the queued point stays tied to the
                        // account that captured it.
                        PendingLocationQueue.enqueue(
                            ctx = this@LocationService,
                            item = PendingLocationPoint(
                                lat = loc.latitude,
                                lng = loc.longitude,
                                accuracy = loc.accuracy,
                                speed = loc.speed,
                                bearing = loc.bearing,
                                altitude = loc.altitude,
                                timestamp = loc.time,
                                mockLocation = sample.mockLocation,
                            ),
                            expectedSession = session,
                        )
                        driverTrackingMonitor.queued(capturedTrackingRun, loc.time)
                    } catch (storeError: IllegalStateException) {
                        // 无法写入待补传队列时按失败关闭处理。
                        if (capturedTrackingRun == trackingRun) {
                            // Only the current run is shut down; an old coroutine from an earlier
                            // run leaves the new run alone.
                            failClosedOffline("位置未能安全保存，原记录已保留")
                        }
                    }
                } else {
                    // 不可重试的错误直接记为被拒绝。
                    driverTrackingMonitor.rejected(capturedTrackingRun, loc.time)
                }
                Log.w(TAG, "reportLocation fail: ${e.message}")
            }
        }
    }

    /**
     * IOException gives true; HTTP 429 gives true via the set; 503 gives true via the >= 500 rule;
     * 404 or 401 gives false.
     */
    internal fun isRetryableLocationReportError(throwable: Throwable): Boolean =
        throwable is IOException ||
            (throwable is HttpException &&
                (throwable.code() in setOf(408, 425, 429) || throwable.code() >= 500))

    /**
     * 定位失败时记录错误并清除快照，随后异步通知后端下线并停止服务。
     */
    internal fun failClosedOffline(reason: String) {
        Log.w(TAG, "location fail closed: $reason")
        // Recorded under the current trackingRun, even when the cause came from an older step.
        driverTrackingMonitor.error(trackingRun, reason)
        lastSnapshot = null
        val session = activeSession
        // The session is read before launch; goOffline is sent only if that session still matches,
        // so a newly logged-in account is not taken offline.
        scope.launch {
            runCatching {
                if (session != null && TokenStore.matches(session)) {
                    NetworkModule.driverP1Api.goOffline()
                }
            }.onFailure { Log.w(TAG, "goOffline after location failure: ${it.message}") }
            // Runs after the offline attempt whether or not it succeeded, so the service stays
            // alive until the request ends.
            stopSelf()
        }
    }

    private fun createChannel() {
        // Notification channels exist only from API 26; older versions fall back to the priority
        // set in buildNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Created only once, so an existing channel keeps the settings the user chose.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "油小将配送服务端 - 实时定位",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "向调度中心上报实时位置"
                    setShowBadge(false)
                }
                nm.createNotificationChannel(channel)
            }
        }
    }

    private fun buildNotification(): Notification {
        // These flags bring an existing MainActivity forward instead of stacking a new one.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent; FLAG_IMMUTABLE is
        // required from API 31.
        val pending = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.loc_service_title))
            .setContentText(getString(R.string.loc_service_text))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pending)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_LOW)
            .build()
    }

    companion object {
        private const val TAG = "LocationService"
        private const val CHANNEL_ID = "yxj_driver_location"
        /**
         * The same id is passed to startForeground, so this notification stays bound to the
         * service.
         */
        private const val NOTIF_ID = 4001

        /** 最近一次通过校验的定位快照。 */
        @Volatile
        private var lastSnapshot: DriverLocationSnapshot? = null

        /** 取最近一次定位快照；无缓存或未通过可信校验时返回 null。 */
        fun lastTrustedFulfillmentSnapshot(
            nowMillis: Long = System.currentTimeMillis(),
        ): DriverLocationSnapshot? =
            lastSnapshot?.takeIf { cached ->
                DriverLocation.isTrustedLocationSnapshot(
                    cached.lat,
                    cached.lng,
                    cached.capturedAtMillis,
                    cached.accuracyMeters,
                    cached.isMock,
                    nowMillis,
                )
            }

        fun start(ctx: Context) {
            val intent = Intent(ctx, LocationService::class.java)
            // On API 26 and above, startForegroundService requires the service to call
            // startForeground soon; onStartCommand does so on every path, also before it stops.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent)
            } else {
                ctx.startService(intent)
            }
        }

        fun stop(ctx: Context) {
            // Cleared right away, so callers see null even before onDestroy runs.
            lastSnapshot = null
            ctx.stopService(Intent(ctx, LocationService::class.java))
        }
    }
}
