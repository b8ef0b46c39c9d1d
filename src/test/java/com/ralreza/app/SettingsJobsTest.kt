/*
 * Drives the settings screen through Compose UI tests under Robolectric, against a local fake
 * server. Each test starts from openSettings, which serves a version and an empty repo list,
 * stores a logged-in host, launches the app and opens settings. The helpers waitFor and tap poll
 * for text and click after scrolling. The tests check three things: a new address is kept only
 * after the probe reaches it, installer and theme taps land in SettingsStore, and clearing data
 * needs the exact typed phrase.
 */
package com.ralreza.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.ralreza.app.data.InstallerType
import com.ralreza.app.data.SettingsStore
import com.ralreza.app.ui.theme.ThemeMode
import com.topjohnwu.superuser.Shell
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * The empty rule starts no activity of its own, so launchApp in openSettings supplies the one
     * the rule drives.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new instance for each test, so each test gets its own fake server and port.
     */
    private val fake = FakeGitea()
    private lateinit var settings: SettingsStore

    @Before
    fun openSettings() {
        // Both routes are needed for the first screen load: a version for the probe and an empty
        // repo list.
        fake.routes["GET /api/v1/version"] = json("""{"version":"1.22.0"}""")
        fake.routes["GET /api/v1/user/repos"] = json("[]")
        // The store is kept so tests can check the same instance after the UI has acted on it.
        settings = loggedIn(fake.url)
        launchApp()
        // The settings button is found by content description, not text, so the wait polls for it
        // before clicking.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("设置").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("设置").performClick()
        // This label appearing is the sign that the settings screen is up.
        waitFor("编辑主地址")
    }

    @After
    fun stop() = fake.server.shutdown()

    /**
     * With substring true, a message that is only part of a longer text still counts as shown.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolling first reaches rows below the fold, since a click on an off-screen node would miss.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun primaryAddressIsSavedOnlyWhenReachable() {
        // Starting and then shutting down a server gives a URL whose port has no listener, so the
        // probe fails to connect.
        val closed = MockWebServer().apply { start(); shutdown() }.url("/").toString()
        tap("编辑主地址")
        compose.onNode(hasSetTextAction()).performTextReplacement(closed)
        compose.onNodeWithText("探测并保存").performClick()
        waitFor("该地址当前不可达，未保存", substring = true)
        // The host still points at the first fake, so the failed probe left the saved address
        // alone.
        assertEquals(fake.url, settings.host!!.primaryUrl)

        val good = FakeGitea(mutableMapOf("GET /api/v1/version" to json("""{"version":"1.21.0"}""")))
        // Padding the good URL with spaces and a trailing slash checks that the saved value is the
        // trimmed form that is asserted next.
        compose.onNode(hasSetTextAction()).performTextReplacement(" ${good.url}/ ")
        compose.onNodeWithText("探测并保存").performClick()
        waitFor(good.url)
        // A fresh SettingsStore reads what was persisted, not what one instance holds in memory.
        assertEquals(good.url, SettingsStore(ctx).host!!.primaryUrl)
        good.server.shutdown()
    }

    @Test
    fun installerAndThemeChoicesPersist() {
        // A su grant prompt not yet answered holds the root check; the screen must not wait on it.
        val held = CountDownLatch(1)
        // The worker holds the Shell.Companion monitor until this latch is counted down or 10 s
        // pass.
        val prompt = CountDownLatch(1)
        thread { synchronized(Shell.Companion) { held.countDown(); prompt.await(10, TimeUnit.SECONDS) } }
        // The tap must come only after the lock is held, or the check could finish before it is
        // blocked.
        held.await()
        tap("Root")
        // The progress label shows while the check waits, which proves the screen did not block on
        // it.
        waitFor("检测中…")
        prompt.countDown()
        // The label going away after release shows the check finished and the screen updated.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("检测中…")).fetchSemanticsNodes().isEmpty() }
        assertEquals(InstallerType.ROOT, SettingsStore(ctx).installerType)
        tap("第三方")
        waitFor("未选择第三方安装器")
        assertEquals(InstallerType.THIRD_PARTY, SettingsStore(ctx).installerType)
        tap("深色")
        compose.waitForIdle()
        // Reading a fresh store after waitForIdle shows the theme tap was saved before the UI
        // settled.
        assertEquals(ThemeMode.DARK, SettingsStore(ctx).themeMode)
        tap("浅色")
        compose.waitForIdle()
        assertEquals(ThemeMode.LIGHT, SettingsStore(ctx).themeMode)
    }

    @Test
    fun clearAllDataNeedsConfirmationAndShowsLogin() {
        tap("清除全部数据")
        // A phrase close to the required one, but not exact, must not enable clearing.
        compose.onNode(hasSetTextAction()).performTextReplacement("确认")
        compose.onNodeWithText("清除").performClick() // disabled until the exact phrase
        compose.waitForIdle()
        // The username is still there, so the first click did nothing.
        assertEquals("demo", settings.host!!.username)
        compose.onNode(hasSetTextAction()).performTextReplacement("确认清除")
        compose.onNodeWithText("清除").performClick()
        // This login-form label shows the app went back to login after clearing.
        waitFor("主地址（局域网 HTTP）")
        assertNull(settings.host)
        assertNull(settings.roToken)
        assertNull(settings.rwToken)
    }
}
