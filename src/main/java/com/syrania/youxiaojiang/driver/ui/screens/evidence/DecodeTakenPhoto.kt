package com.syrania.youxiaojiang.driver.ui.screens.evidence

import android.graphics.Bitmap

import java.io.File

// 解码拍摄照片的预览图。
internal suspend fun decodeTakenPhoto(file: File): Bitmap? = decodePreviewBitmap(file)
