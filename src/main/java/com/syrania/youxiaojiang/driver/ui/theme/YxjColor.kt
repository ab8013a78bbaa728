/*
 * Holds the app's fixed Compose colours in one object, with several values reachable under more
 * than one name so callers can use either the lower-case or the capitalised style. The status
 * colours reuse the warning, info and success values instead of defining new ones.
 */
package com.syrania.youxiaojiang.driver.ui.theme

import androidx.compose.ui.graphics.Color

/** The app palette: warm orange brand, grey text, one colour per task status. */
object YxjColor {
    val primary = Color(0xFFFF7A1A)
    val primaryLight = Color(0xFFFFF1E6)
    val textPrimary = Color(0xFF1F2329)
    val textSecondary = Color(0xFF646A73)
    val textHint = Color(0xFFA0A6B0)
    /**
     * textMain and textSub are second names for the primary and secondary text colours.
     */
    val textMain = textPrimary
    val textSub = textSecondary
    val bgPage = Color(0xFFF5F6F8)
    val bgPaper = Color(0xFFFFFFFF)
    val bgPaperWarm = Color(0xFFFFF8F0)
    val bgWhite = Color.White
    val divider = Color(0xFFEEEFF2)
    val stroke = Color(0xFFDCDFE4)
    val hot = Color(0xFFF0453A)
    val warning = Color(0xFFFF9F0A)
    val success = Color(0xFF1AAE6F)
    val info = Color(0xFF2F7CF6)
    val coupon = Color(0xFFFFB400)
    val gradStart = Color(0xFFFFA040)
    val gradMid = Color(0xFFFF7A1A)
    val gradEnd = Color(0xFFFF5722)
    /**
     * Pending, ongoing and delivered reuse the warning, info and success values, so changing one
     * of those also changes its status colour.
     */
    val statusPending = warning
    val statusOngoing = info
    val statusDelivered = success
    val statusCancelled = Color(0xFF9AA0A8)

    // Capitalised aliases; JvmName keeps their getters apart from the lower-case ones on the JVM.
    @get:JvmName("getPrimaryAlias") val Primary = primary
    @get:JvmName("getBgPageAlias") val BgPage = bgPage
    /**
     * White, the Fg names and Error need no JvmName, because no lower-case property here has the
     * same getter name.
     */
    val White = Color.White
    val FgPrimary = textPrimary
    val FgSecondary = textSecondary
    val FgTertiary = textHint
    @get:JvmName("getTextSecondaryAlias") val TextSecondary = textSecondary
    @get:JvmName("getTextHintAlias") val TextHint = textHint
    val Error = hot
    @get:JvmName("getSuccessAlias") val Success = success
    @get:JvmName("getHotAlias") val Hot = hot
}
