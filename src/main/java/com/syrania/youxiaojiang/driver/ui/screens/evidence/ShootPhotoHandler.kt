/*
 * Callback that stores the camera output file in pendingPhotoFile and then launches takePhoto with
 * the matching Uri.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import java.io.File

// 拍照：记下相机输出文件，然后启动系统相机。
internal class ShootPhotoHandler(
    private val takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingPhotoFile: MutableState<File?>,
) : (Uri, File) -> Unit {
    override fun invoke(uri: Uri, file: File) {
        // The file is recorded before launching, so it is set by the time the camera result
        // arrives.
        pendingPhotoFile.value = file
        takePhoto.launch(uri)
    }
}
