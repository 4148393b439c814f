/*
 * Feeds TvAccessibilityService synthetic window-state events under different GuardManager flags
 * and a virtual clock. The checks read Robolectric shadows: the activities the app started and the
 * global actions the service performed. A relaunch is a start of MainActivity with the
 * TRIGGER_LOCK action.
 */
package com.example

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import com.example.domain.enforcement.TvAccessibilityService
import com.example.domain.timer.GuardManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AccessibilityGuardTest {
    /**
     * Declared before service, so it runs first, and JUnit builds a new instance for each test.
     */
    init { freshApp() }

    private val service = Robolectric.setupService(TvAccessibilityService::class.java)

    private fun windowOf(pkg: String) {
        service.onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg },
        )
    }

    /**
     * Pops the next started activity, so each call sees only the starts made since the previous
     * check.
     */
    private fun relaunched(): Boolean =
        shadowOf(app).nextStartedActivity?.action == "com.example.action.TRIGGER_LOCK"

    /** Past the 3 s window; also needed before the first event, as Robolectric's clock starts near 0. */
    private fun afterThrottle() = ShadowSystemClock.advanceBy(Duration.ofSeconds(4))

    @Test
    fun lockedGuardBringsAppBackWhenAnotherAppComesToFront() {
        GuardManager.isAppInForeground = false
        GuardManager.isLocked = true
        afterThrottle()
        windowOf("com.netflix.ninja")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("com.example.action.TRIGGER_LOCK", intent.action)
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        // A start from a service context needs NEW_TASK, since it has no activity task to join.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
    }

    @Test
    fun guardIgnoresItsOwnAppThrottlesAndBacksOutOfSettings() {
        GuardManager.isAppInForeground = false
        afterThrottle()
        windowOf("com.netflix.ninja")
        assertFalse(relaunched())

        GuardManager.isTimeBlocked = true
        GuardManager.isAppInForeground = true
        windowOf("com.netflix.ninja")
        GuardManager.isAppInForeground = false
        windowOf(app.packageName)
        assertFalse(relaunched())

        // Neither ignored event used up the throttle window, so this third-party window relaunches
        // without moving the clock.
        windowOf("com.netflix.ninja")
        assertTrue(relaunched())
        // At 2 s after the relaunch it is still inside the 3 s window, so the next app is not
        // bounced.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        windowOf("com.google.android.youtube.tv")
        assertFalse(relaunched())

        afterThrottle()
        // A settings window gets Back first and then a relaunch.
        windowOf("com.android.tv.settings")
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        assertTrue(relaunched())

        // With settings blocking off, the settings window is ignored, with no relaunch and no
        // second Back.
        GuardManager.shouldBlockSystemSettings = false
        afterThrottle()
        windowOf("com.android.tv.settings")
        assertFalse(relaunched())
        assertEquals(1, shadowOf(service).globalActionsPerformed.size)
    }
}
