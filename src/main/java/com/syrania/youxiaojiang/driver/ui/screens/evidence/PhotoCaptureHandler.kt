/*
 * Callback for a granted camera permission that records the target file and then launches the
 * camera with its Uri.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import java.io.File

/** 相机权限获准后：记下相机输出文件并启动系统相机。 */
internal class PhotoCaptureHandler(
    private val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingPhotoFile: MutableState<File?>,
) : (Uri, File) -> Unit {
    override fun invoke(uri: Uri, file: File) {
        // The file is stored first, so it is already recorded when the camera result returns.
        pendingPhotoFile.value = file
        takePhoto.launch(uri)
    }
}
