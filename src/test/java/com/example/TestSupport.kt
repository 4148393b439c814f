package com.example

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.database.AppDatabase
import com.example.data.entity.SettingsEntity
import com.example.domain.timer.GuardManager
import com.example.stubs.BackendStub
import com.example.ui.viewmodel.TvMainUiState
import com.example.ui.viewmodel.TvMainViewModel
import java.lang.reflect.Modifier
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

/** Starts the backend stand-in once per JVM and points the app's clients at it (127.0.0.1 only). */
object TestBackend {
    val stub: BackendStub by lazy {
        BackendStub().also { System.setProperty("tvguard.backend.url", it.start()) }
    }
}

/**
 * Robolectric keeps app singletons between tests: forget the last test's database and guard state
 * (back to GuardManager's starting values), so every test starts as a fresh install. Call it from
 * the test class's init (before rules run).
 */
fun freshApp() {
    TestBackend.stub
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    // The default view-model factory keeps the first test's Application (and its data directory).
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    guardStart.forEach { (field, value) -> field.set(null, value) }
    // Android keeps a boot count; the PIN lockout and the temporary unlock trust elapsed time by it.
    Settings.Global.putInt(app.contentResolver, "boot_count", 1)
}

/** GuardManager's starting values, read before the first test of this sandbox changes them. */
private val guardStart = GuardManager::class.java.declaredFields
    .filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
    .associateWith { it.isAccessible = true; it.get(null) }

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

val app: Application get() = ApplicationProvider.getApplicationContext()

val db: AppDatabase get() = AppDatabase.getInstance(app)

/** The settings row as stored in the database. */
fun stored(): SettingsEntity = runBlocking { db.settingsDao().getSettingsSync()!! }

/** Runs the main looper for a while of real time, so Room's late emissions (rows read before the last write) arrive. */
fun settle(ms: Long = 500) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/** Lets [seconds] of looper time pass, however many ticks that makes. */
fun pass(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

/** Advances the looper in steps well under a tick until [condition] holds, so no state is skipped. */
fun advanceUntil(condition: () -> Boolean) {
    repeat(3000) {
        if (condition()) return
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    }
    error("condition not met in 300 s of looper time")
}

/** The view model once the app has started and its first (silent) question sync is done. */
fun MainActivity.started(): TvMainViewModel = viewModel().also { vm ->
    waitFor { vm.state().isInitialized && vm.state().serverQuestionCount > 0 && !vm.state().isSyncingQuestions }
}

fun MainActivity.startWithPin(): TvMainViewModel = started().also { it.setPin() }

/** Sets [pin] in the first-run dialog (typed twice); waits until it is stored and Room's late rows have arrived. */
fun TvMainViewModel.setPin(pin: String = "123456") {
    repeat(2) { pin.forEach { onPinDigit(it.toString()) } }
    waitFor { !state().isFirstRunPinSetup && stored().pinHash.isNotEmpty() }
    settle()
    waitFor { state().settings.pinHash.isNotEmpty() }
}

fun TvMainViewModel.save(change: (SettingsEntity) -> SettingsEntity) {
    val updated = change(state().settings)
    updateSettings(updated)
    waitFor { state().settings == updated }
    settle()
}

/** The key of a right (or a wrong) option of the current quiz question. */
fun TvMainViewModel.optionKey(right: Boolean): String {
    val q = state().quizSession.currentQuestion!!
    val correct = q.entity.correctAnswer.trim()
    return q.options.first { it.key.equals(correct, ignoreCase = true) == right }.key
}

/** A press on [tag], scrolled into view, [after] the last one: TvFocusableCard drops presses within 250 ms. */
fun ComposeTestRule.click(tag: String, after: Duration = Duration.ofSeconds(1)) {
    ShadowSystemClock.advanceBy(after)
    onNodeWithTag(tag).performScrollTo().performClick()
    waitForIdle()
}
