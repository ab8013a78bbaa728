/*
 * Holds an uploaded photo's URL and receipt token, which are copied into page state on success.
 */
package com.syrania.youxiaojiang.driver.ui.screens.evidence

internal data class UploadedEvidence(
    val url: String,
    val receiptToken: String
)
