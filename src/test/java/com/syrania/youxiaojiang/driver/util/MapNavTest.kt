/*
 * Checks which map app `MapNav.navigate` sends a route to and what the route says. Apps are faked
 * as activities with `ACTION_VIEW` intent filters for their URI scheme. With activity checks on,
 * only intents that resolve to one of these activities can start. The tests show this order: the
 * AMap package first, then the Tencent one ahead of the Baidu one, then a web route on
 * `uri.amap.com`. A missing coordinate switches to an address search, and a blank address with no
 * coordinates, or no handler at all, ends in a toast.
 */
package com.syrania.youxiaojiang.driver.util

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Which map app gets the navigation intent, and what it is told. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // keeps DriverApp start-up work (logout retry, socket) out of these tests
class MapNavTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        shadowOf(app).checkActivities(true) // an app that is not installed cannot be started
    }

    /**
     * Registers a fake activity whose filter accepts `VIEW` intents in the `DEFAULT` category with
     * the given scheme, so an intent for that package and scheme resolves; a repeated install of
     * the same package adds no second activity.
     */
    private fun install(pkg: String, scheme: String) {
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    /**
     * Each call consumes one recorded start, so a test reads it once.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test fun amapIsPreferredWhenInstalled() {
        // Tencent is installed first, so AMap winning shows the choice is by preference, not
        // install order.
        install("com.tencent.map", "qqmap")
        install("com.autonavi.minimap", "androidamap")
        MapNav.navigate(app, "人民广场", 31.2, 121.5)
        val intent = started()
        assertEquals("com.autonavi.minimap", intent.`package`)
        // AMap's URI takes latitude and then longitude: 31.2 and 121.5, with `dev=0`.
        assertTrue(intent.dataString!!.contains("lat=31.2&lon=121.5&dev=0"))
    }

    @Test fun nextInstalledAppGetsTheRouteWhenAmapIsMissing() {
        // Baidu is installed first, but Tencent is chosen, which puts Tencent ahead of Baidu once
        // AMap is missing.
        install("com.baidu.BaiduMap", "baidumap")
        install("com.tencent.map", "qqmap")
        MapNav.navigate(app, "人民广场", 31.2, 121.5)
        val intent = started()
        assertEquals("com.tencent.map", intent.`package`)
        // Tencent's `tocoord` is latitude then longitude, "31.2,121.5".
        assertTrue(intent.dataString!!.contains("tocoord=31.2,121.5"))
    }

    @Test fun withoutMapAppsTheWebRouteTakesLongitudeFirst() {
        // Only an `https` handler exists, so the route falls back to the web.
        install("com.android.browser", "https")
        MapNav.navigate(app, "人民广场", 31.2, 121.5)
        // The web route flips the order: `to=121.5,31.2`, longitude first.
        assertTrue(started().dataString!!.startsWith("https://uri.amap.com/navigation?to=121.5,31.2,"))
    }

    @Test fun withoutCoordinatesTheAddressIsSearched() {
        install("com.android.browser", "https")
        // Longitude alone is not a coordinate, so with latitude null the address is searched.
        MapNav.navigate(app, "人民广场", null, 121.5)
        assertTrue(started().dataString!!.startsWith("https://uri.amap.com/search?keyword="))
    }

    @Test fun withoutAddressOrCoordinatesNothingOpens() {
        install("com.android.browser", "https")
        // A blank address with no coordinates: no activity starts, and a "missing destination
        // address and coordinates" toast is shown.
        MapNav.navigate(app, " ")
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("缺少目的地地址和坐标", ShadowToast.getTextOfLatestToast())
    }

    @Test fun noAppAtAllIsReported() {
        // Not even a browser resolves, so the "map app not installed" toast is shown.
        MapNav.navigate(app, "人民广场", 31.2, 121.5)
        assertEquals("未安装地图 APP", ShadowToast.getTextOfLatestToast())
    }
}
