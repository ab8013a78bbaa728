/*
 * Formats a kilometre distance with one decimal, e.g. 2.36 gives "2.4 km"; null, infinite, NaN or
 * negative input gets a placeholder.
 */
package com.syrania.youxiaojiang.driver.data.model

import java.util.Locale

object DriverDistanceText {

    fun display(distanceKm: Double?): String =
        if (distanceKm == null || distanceKm.isInfinite() || distanceKm.isNaN() || distanceKm < 0.0) {
            "距离待计算"
        } else {
            // Locale.ROOT keeps a dot as the decimal separator.
            String.format(Locale.ROOT, "%.1f km", distanceKm)
        }
}
