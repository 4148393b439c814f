package com.example

import androidx.lifecycle.ViewModelProvider
import com.example.stubs.BackendStub
import com.example.ui.viewmodel.TvMainUiState
import com.example.ui.viewmodel.TvMainViewModel
import org.robolectric.shadows.ShadowLooper

/** Starts the backend stand-in once per JVM and points the app's clients at it (127.0.0.1 only). */
object TestBackend {
    val stub: BackendStub by lazy {
        BackendStub().also { System.setProperty("tvguard.backend.url", it.start()) }
    }
}

fun MainActivity.viewModel(): TvMainViewModel = ViewModelProvider(this)[TvMainViewModel::class.java]

/** Runs the main looper (and Room's background threads) until [condition] holds. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

fun TvMainViewModel.state(): TvMainUiState = uiState.value
