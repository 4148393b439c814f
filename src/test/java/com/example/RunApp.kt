package com.example

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
    init {
        freshApp()
        println("backend stand-in (stubs/BackendStub.kt): " + System.getProperty("tvguard.backend.url"))
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val vm = rule.activity.viewModel()
        waitFor { vm.state().isInitialized }
        waitFor { !vm.state().isSyncingQuestions }
        rule.waitForIdle()
        println("=== screen texts ===")
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
        val png = File("target/screen.png")
        runCatching {
            val root = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bitmap))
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
