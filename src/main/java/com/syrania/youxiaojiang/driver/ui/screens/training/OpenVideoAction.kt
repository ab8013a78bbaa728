/*
 * A no-argument action that opens the given video URL through the context's openTrainingVideo.
 */
package com.syrania.youxiaojiang.driver.ui.screens.training

import android.content.Context

internal class OpenVideoAction(
    private val ctx: Context,
    private val playableVideoUrl: String?,
) : () -> Unit {
    override fun invoke() {
        // A null URL throws IllegalArgumentException here.
        ctx.openTrainingVideo(requireNotNull(playableVideoUrl))
    }
}
