package com.syrania.youxiaojiang.driver.ui.state

enum class RetainedListPresentation { LOADING, ERROR, EMPTY, DATA }

/** Rows already loaded stay on screen; loading and error only replace an empty list. */
object RetainedListPresentationPolicy {
    fun resolve(loading: Boolean, error: String?, hasItems: Boolean): RetainedListPresentation = when {
        hasItems -> RetainedListPresentation.DATA
        loading -> RetainedListPresentation.LOADING
        error != null -> RetainedListPresentation.ERROR
        else -> RetainedListPresentation.EMPTY
    }
}
