/*
 * Shows the capability check's message as a long Toast on the application context.
 */
package com.example.ui.viewmodel

/** 能力检测结果 Toast */
internal fun TvMainViewModel.showCapabilityResult(
    res: com.example.domain.enforcement.CapabilityDetector.OpenResult
) {
    android.widget.Toast.makeText(getApplication(), res.message, android.widget.Toast.LENGTH_LONG).show()
}
