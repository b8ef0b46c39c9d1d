/*
 * The app's start here. Its host is Android, played by Robolectric: this installs the device
 * stand-ins (the Android Keystore), launches the real MainActivity with the app's own Application
 * and manifest, and prints the texts of the screen it shows. Run: mvn -q test -Dtest=AppStart
 */
package com.ralreza.app.stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.ralreza.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
            println("RalreZa — MainActivity shows:")
            texts.forEach { println("  $it") }
        }
    }
}
