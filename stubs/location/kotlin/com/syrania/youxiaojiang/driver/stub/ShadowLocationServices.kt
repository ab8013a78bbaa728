// Stand-in for Google Play services' fused location provider, a device service absent under
// Robolectric (used by runs and tests only). A Robolectric shadow of LocationServices whose client
// answers the calls the app makes (getCurrentLocation, requestLocationUpdates with a callback,
// removeLocationUpdates) from the framework LocationManager's fixes, which runs and tests set
// through Robolectric's ShadowLocationManager.
package com.syrania.youxiaojiang.driver.stub

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Each client proxies the app's LocationManager; the map lets removal find each callback's
 * listener.
 */
@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        private val listeners = HashMap<LocationCallback, LocationListener>()

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient {
            val manager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java),
            ) { proxy, method, args ->
                when (method.name) {
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args[0]
                    "toString" -> "fused location stand-in"
                    "getCurrentLocation" -> Tasks.forResult(newestFix(manager))
                    "requestLocationUpdates" -> {
                        val callback = args[1] as LocationCallback
                        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        synchronized(listeners) { listeners[callback] = listener }
                        // Ignores the LocationRequest's interval and priority, unlike Play
                        // services, always listening to GPS with no minimum time or distance.
                        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, args[2] as Looper)
                        Tasks.forResult<Void>(null)
                    }
                    "removeLocationUpdates" -> {
                        synchronized(listeners) { listeners.remove(args[0]) }?.let { manager.removeUpdates(it) }
                        Tasks.forResult<Void>(null)
                    }
                    else -> throw UnsupportedOperationException("fused location stand-in: ${method.name}")
                }
            } as FusedLocationProviderClient
        }

        /**
         * Gives a cached fix, not the fresh one Play services' getCurrentLocation seeks.
         */
        private fun newestFix(manager: LocationManager): Location? =
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
                .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }
    }
}
