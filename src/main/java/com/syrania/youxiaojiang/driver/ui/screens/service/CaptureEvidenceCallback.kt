package com.syrania.youxiaojiang.driver.ui.screens.service

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.io.File

internal class CaptureEvidenceCallback(
    private val takeEvidencePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingEvidenceFile: MutableState<File?>
) : (Uri, File) -> Unit {
    override fun invoke(uri: Uri, file: File) {
        // Remember the target file so the photo result can be matched to it
        pendingEvidenceFile.value = file
        // Launching comes after storing the file, so the result handler finds it set when the
        // photo returns.
        takeEvidencePhoto.launch(uri)
    }
}
