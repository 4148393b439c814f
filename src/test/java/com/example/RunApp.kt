package com.example

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the README's "run the app" command (`mvn -B test -Dtest=RunApp`). Android creates
 * TvGuardApp, then MainActivity goes through its lifecycle, with the clients pointed at the backend
 * stand-in from stubs/. Prints what the screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land")
class RunApp {
    init { println("backend stand-in: " + TestBackend.stub.let { System.getProperty("tvguard.backend.url") }) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val vm = rule.activity.viewModel()
        waitFor { vm.state().isInitialized }
        waitFor { vm.state().lanUrl != null || true }
        rule.waitForIdle()
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().indices.forEach { i ->
            println(rule.onAllNodes(isRoot())[i].printToString(maxDepth = Int.MAX_VALUE))
        }
        val png = File("target/screen.png")
        runCatching {
            val bitmap = rule.onNodeWithTag("dashboard_root").captureToImage().asAndroidBitmap()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved: ${png.absolutePath} (${bitmap.width}x${bitmap.height})")
        }.onFailure { println("no screenshot here: $it") }
        // Through the rest of the lifecycle: the app goes to the background (the guard service
        // takes over) and comes back.
        rule.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        rule.waitForIdle()
        println("after background and return: " + vm.state().let {
            "locked=${it.isLocked} countdown=${it.watchSecondsRemaining}s trialDays=${it.trialDaysRemaining} lan=${it.lanUrl}"
        })
    }
}
