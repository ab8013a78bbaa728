/*
 * Orders driver levels by their level value, ascending, so lower levels sort first.
 */
package com.syrania.youxiaojiang.driver.ui.screens.level

import com.syrania.youxiaojiang.driver.data.model.DriverLevel

class DriverLevelComparator : Comparator<DriverLevel> {
    override fun compare(a: DriverLevel, b: DriverLevel): Int {
        return compareValues(a.level, b.level)
    }
}
