/*
 * Shows the given self-test message as a long Toast on the application context.
 */
package com.example.ui.viewmodel

/** 自测结果 Toast */
internal fun TvMainViewModel.showSelfTestFeedback(feedbackMsg: String) {
    android.widget.Toast.makeText(getApplication(), feedbackMsg, android.widget.Toast.LENGTH_LONG).show()
}
