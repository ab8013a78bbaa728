/*
 * Lists the three display states of the driver stats panel.
 */
package com.syrania.youxiaojiang.driver.ui.screens.me

enum class DriverStatsPanelState {
    LOADING,
    ERROR,
    DATA
}
