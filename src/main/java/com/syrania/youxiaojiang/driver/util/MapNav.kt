/*
 * Opens navigation or a place search in an external map app, trying three deep links in a fixed
 * order, each pinned to one package, and falling back to a web map link; it can also open the
 * dialer for a phone number. Each launcher builds a route-by-coordinates link when both lat and
 * lng are given and a keyword search link otherwise. A launcher reports success only if
 * startActivity did not throw, so navigate stops at the first app that accepted its intent.
 */
package com.syrania.youxiaojiang.driver.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * 唤起外部地图 App 做"导航到地点"。
 *
 * 优先级：高德 → 腾讯 → 百度 → 网页兜底。
 * 使用方式：
 *   MapNav.navigate(ctx, addr, lat, lng)
 *   MapNav.dial(ctx, phone)
 */
object MapNav {

    /**
     * lat and lng count only as a pair: if either is null, every step uses the address keyword
     * instead. Example: navigate(ctx, "", 31.2, 121.5) routes by coordinates even with a blank
     * address, while navigate(ctx, "", 31.2, null) ends at the blank-address toast if no app
     * accepted the keyword intents.
     */
    fun navigate(ctx: Context, addr: String, lat: Double? = null, lng: Double? = null) {
        // 1) 高德
        if (launchAmap(ctx, addr, lat, lng)) return
        // 2) 腾讯
        if (launchTencent(ctx, addr, lat, lng, "目的地")) return
        // 3) 百度
        if (launchBaidu(ctx, addr, lat, lng, "目的地")) return
        // 4) 网页兜底（高德网页导航）
        val uri: Uri = if (lat != null && lng != null) {
            val nm = Uri.encode("目的地")
            // The web link puts longitude before latitude, the reverse of the app links, and sends
            // only the fixed label, not the address.
            Uri.parse("https://uri.amap.com/navigation?to=$lng,$lat,$nm&mode=car&policy=1&src=youxiaojiang-driver&callnative=1")
        } else {
            // 仅地址时给搜索
            if (addr.isBlank()) {
                Toast.makeText(ctx, "缺少目的地地址和坐标", Toast.LENGTH_SHORT).show()
                return
            }
            Uri.parse("https://uri.amap.com/search?keyword=${Uri.encode(addr)}&src=youxiaojiang-driver&callnative=1")
        }
        try {
            val i = Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            ctx.startActivity(i)
        } catch (_: Throwable) {
            Toast.makeText(ctx, "未安装地图 APP", Toast.LENGTH_SHORT).show()
        }
    }

    private fun launchAmap(ctx: Context, addr: String, lat: Double?, lng: Double?): Boolean {
        val uri = if (lat != null && lng != null)
            "androidamap://navi?sourceApplication=youxiaojiang-driver&lat=$lat&lon=$lng&dev=0&style=2"
        else
            "androidamap://keywordNavi?sourceApplication=youxiaojiang-driver&keyword=${Uri.encode(addr)}&style=2"
        return try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                // setPackage limits the intent to that one app, so startActivity throws when it is
                // not installed; the catch turns that into false and navigate tries the next app.
                setPackage("com.autonavi.minimap")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(i); true
        } catch (_: Exception) { false }
    }

    private fun launchTencent(ctx: Context, addr: String, lat: Double?, lng: Double?, name: String): Boolean {
        val uri = if (lat != null && lng != null)
            "qqmap://map/routeplan?type=drive&to=$name&tocoord=$lat,$lng&policy=0&referer=youxiaojiang-driver"
        else
            "qqmap://map/search?keyword=${Uri.encode(addr)}&referer=youxiaojiang-driver"
        return try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                setPackage("com.tencent.map")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(i); true
        } catch (_: Exception) { false }
    }

    private fun launchBaidu(ctx: Context, addr: String, lat: Double?, lng: Double?, name: String): Boolean {
        val uri = if (lat != null && lng != null)
            "baidumap://map/direction?destination=latlng:$lat,$lng|name:$name&mode=driving&src=youxiaojiang-driver"
        else
            "baidumap://map/place/search?query=${Uri.encode(addr)}&src=youxiaojiang-driver"
        return try {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                setPackage("com.baidu.BaiduMap")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(i); true
        } catch (_: Exception) { false }
    }

    /**
     * The number goes into a tel: URI as given; ACTION_DIAL only opens the dialer prefilled and
     * places no call.
     */
    fun dial(ctx: Context, phone: String) {
        try {
            val i = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(i)
        } catch (_: Throwable) {
            Toast.makeText(ctx, "无法拨号", Toast.LENGTH_SHORT).show()
        }
    }
}
