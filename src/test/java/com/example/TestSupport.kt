package com.example

import androidx.lifecycle.ViewModelProvider
import com.example.data.database.AppDatabase
import com.example.domain.timer.GuardManager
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

/**
 * Robolectric keeps app singletons between tests: forget the last test's database and guard state,
 * so every test starts as a fresh install. Call it from the test class's init (before rules run).
 */
fun freshApp() {
    TestBackend.stub
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    // The default view-model factory keeps the first test's Application (and its data directory).
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    GuardManager.apply {
        remainingSeconds = 30 * 60; todayWatchedSeconds = 0L; isTempUnlocked = false; isTimeBlocked = false
        isScheduleFree = false; nextAvailableAt = null; blockReason = null; isLocked = false
        isAppInForeground = true; isScreenOn = true; shouldBlockSystemSettings = true
        isFastTestMode = false; isAccessibilityEnabled = false
    }
}

fun MainActivity.viewModel(): TvMainViewModel = ViewModelProvider(this)[TvMainViewModel::class.java]

fun TvMainViewModel.state(): TvMainUiState = uiState.value

/** Runs the main looper (and lets Room's background threads work) until [condition] holds. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}
