package com.syrania.youxiaojiang.driver.ui.screens.service

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File

internal class CameraPermissionEvidenceCallback(
    private val takeEvidencePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingEvidenceFile: MutableState<File?>
) : (Uri, File) -> Unit {
    override fun invoke(uri: Uri, file: File) {
        // Remember the target file so the photo result can be matched to it
        pendingEvidenceFile.value = file
        // The file is set before launching, so it is already in place when the photo result
        // returns.
        takeEvidencePhoto.launch(uri)
    }
}
