/*
 * Robolectric tests that move MainActivity through lifecycle states and check how
 * TvWatchGuardService and the shared GuardManager object keep counting watch time while the app is
 * away, then raise the lock. leaveApp backgrounds the activity, waits for the stored watched
 * seconds to catch up, and builds the service from the exact intent the app started. After that,
 * tests either call tick() by hand or let onStartCommand run its own loop. GuardManager is
 * process-wide state read by both the service and the view model, so each assertion depends on the
 * order of ticks and lifecycle moves. The lock reaches the app either as a TRIGGER_LOCK activity
 * intent or, when overlays are allowed, as a GateOverlay window found through the shadow window
 * manager.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.example.domain.enforcement.GateOverlay
import com.example.domain.timer.GuardManager
import com.example.domain.timer.TvWatchGuardService
import com.example.ui.viewmodel.TvMainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class GuardServiceTest {
    /**
     * Init blocks and property initializers run in declaration order, so freshApp() runs before
     * the compose rule below is created.
     */
    init { freshApp() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** MainActivity goes to the background and the guard service it starts is created. */
    private fun leaveApp(): TvWatchGuardService {
        // Clears earlier starts so that nextStartedService below returns the start caused by this
        // move to the background.
        shadowOf(app).clearStartedServices()
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // The assertions after the switch compare against a stored row, so they wait until it
        // holds the same watched seconds as the view model.
        val watched = rule.activity.viewModel().state().todayWatchedSeconds.toLong()
        waitFor { stored().todayWatchedSeconds == watched }
        val started = shadowOf(app).nextStartedService
        assertEquals(TvWatchGuardService::class.java.name, started.component?.className)
        // The service is built from the very intent the app sent and is only created;
        // onStartCommand is not called, so callers drive it with tick() or start it themselves.
        return Robolectric.buildService(TvWatchGuardService::class.java, started).create().get()
    }

    /**
     * Lists the views Robolectric's window manager currently holds, which is how the overlay
     * window is found and later shown to be removed.
     */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * Flattens a view tree depth-first with the root first, so searches can match any descendant.
     */
    private fun View.all(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()

    @Test
    fun guardCountsWhileAwayAndLockShowsOnReturn() {
        val vm = rule.activity.viewModel()
        waitFor { vm.state().isInitialized }
        // Set before leaving, so the seconds handed to GuardManager come from the fast test timer.
        vm.toggleFastTestTimer()

        val service = leaveApp()
        assertFalse(GuardManager.isAppInForeground)
        val handed = GuardManager.remainingSeconds
        val watched = vm.state().todayWatchedSeconds
        // The hand-off must carry exactly the view model's remaining seconds.
        assertEquals(vm.state().watchSecondsRemaining, handed)
        // Each tick moves one second from remaining to watched: with 60 seconds handed, three
        // ticks leave 57 and add 3 to today's total.
        runBlocking { repeat(3) { service.tick() } }
        assertEquals(handed - 3, GuardManager.remainingSeconds)
        assertEquals(watched + 3L, GuardManager.todayWatchedSeconds)

        // Coming back, the view model takes over GuardManager's counts rather than its own older
        // values.
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(GuardManager.isAppInForeground)
        assertEquals(handed - 3, vm.state().watchSecondsRemaining)
        assertEquals(watched + 3, vm.state().todayWatchedSeconds)

        // The guard's own loop counts the rest while away; the lock keeps the seconds counted.
        val away = leaveApp()
        // Expected total once the loop runs out, one less than adding every remaining second; with
        // 100 watched and 20 remaining, this expects 119.
        val watchedAway = vm.state().todayWatchedSeconds + GuardManager.remainingSeconds - 1L
        // A null intent starts the service's own loop instead of manual ticks.
        away.onStartCommand(null, 0, 1)
        try {
            // The finally block destroys the service even when the wait times out, so its loop
            // cannot keep ticking into later steps.
            waitFor(30_000) { GuardManager.isLocked && shadowOf(app).peekNextStartedActivity() != null }
        } finally {
            away.onDestroy()
        }
        val trigger = shadowOf(app).nextStartedActivity
        assertEquals("com.example.action.TRIGGER_LOCK", trigger.action)
        assertEquals(MainActivity::class.java.name, trigger.component?.className)
        // A service has no task of its own, so the lock intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue(trigger.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { vm.state().isLocked }
        rule.onNodeWithTag("lock_overlay").assertExists()
        // GuardManager, the view model and the stored row must all agree on the seconds counted
        // while away.
        assertEquals(watchedAway, GuardManager.todayWatchedSeconds)
        assertEquals(watchedAway, vm.state().todayWatchedSeconds.toLong())
        assertEquals(watchedAway, stored().todayWatchedSeconds)
    }

    @Test
    fun gateOverlayOpensLockAndUnlockSendsAppBack() {
        val vm = rule.activity.startWithPin()
        vm.toggleFastTestTimer()
        // With overlay permission granted, the lock goes through GateOverlay, and no activity is
        // started.
        ShadowSettings.setCanDrawOverlays(true)

        val service = leaveApp()
        // Drops activity starts from earlier steps, so the null check below only sees starts
        // caused by the lock.
        shadowOf(app).clearNextStartedActivities()
        // remainingSeconds is read once as the repeat count, so exactly enough ticks run to use
        // the time up.
        runBlocking { repeat(GuardManager.remainingSeconds) { service.tick() } }
        // The overlay is added through the main looper, so the looper must run before the window
        // can be found.
        ShadowLooper.idleMainLooper()
        assertTrue(GuardManager.isLocked && GateOverlay.isShowing())
        assertNull(shadowOf(app).nextStartedActivity)
        // The overlay is the only window that holds a Button.
        val overlay = windows().single { w -> w.all().any { it is Button } }
        assertTrue(overlay.all().any { it is TextView && it.text == "观看时间到，请完成答题" })

        // The parent-PIN button closes the overlay and hands the lock to the activity through a
        // TRIGGER_LOCK intent.
        overlay.all().filterIsInstance<Button>().single { it.text == "家长密码解锁" }.performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(GateOverlay.isShowing())
        assertFalse(overlay in windows())
        val trigger = shadowOf(app).nextStartedActivity
        assertEquals("com.example.action.TRIGGER_LOCK", trigger.action)

        val launchIntent = rule.activity.intent
        // The trigger is delivered as a new intent to the live activity, the path a running task
        // would take.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, trigger)
        // ActivityScenario only follows an activity that still holds its launch intent.
        rule.activity.intent = launchIntent
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor { vm.state().isLocked }
        rule.waitForIdle()
        // While the lock is only showing, the task stays in front.
        assertFalse(shadowOf(rule.activity).isTaskMovedToBack)

        rule.click("quiz_emergency_unlock")
        assertFalse(vm.state().isLocked)
        // Unlocking sends the task to the back, out of the user's way.
        assertTrue(shadowOf(rule.activity).isTaskMovedToBack)
    }

    @Test
    fun lockRaisedWhileNoActivityLivesShowsInTheNextOne() {
        val vm = rule.activity.viewModel()
        waitFor { vm.state().isInitialized }
        vm.toggleFastTestTimer()
        // Destroyed first, so no activity exists when the lock is raised.
        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)

        TvWatchGuardService.start(app)
        val service = Robolectric.buildService(TvWatchGuardService::class.java, shadowOf(app).nextStartedService).create().get()
        // Ticks until the time is used up, raising the lock with no activity alive.
        runBlocking { repeat(GuardManager.remainingSeconds) { service.tick() } }
        assertTrue(GuardManager.isLocked)
        val trigger = shadowOf(app).nextStartedActivity

        // A fresh activity launched with the trigger intent must come up initialized and already
        // locked.
        ActivityScenario.launch<MainActivity>(trigger).use { scenario ->
            lateinit var fresh: TvMainViewModel
            scenario.onActivity { fresh = it.viewModel() }
            waitFor { fresh.state().isInitialized }
            waitFor { fresh.state().isLocked }
        }
    }
}
