/*
 * Compose UI tests for the repository list and repository detail screens, run against one fake
 * Gitea server per test, which is shut down after it. start() serves a version, saves a logged-in
 * host for the server and launches the app, so each test sets its routes and stored data before
 * calling it. The list test covers update badges, search, pinning and refresh; the detail tests
 * cover README images, release assets, the download that records tracking data and starts the
 * installer, and refusing an asset whose name escapes its directory. await here matches the whole
 * text, not a substring.
 */
package com.ralreza.app

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ralreza.app.data.PinnedStore
import com.ralreza.app.data.TrackingStore
import java.io.ByteArrayOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen keeps every card above the floating nav bar, so taps land on the card itself.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class RepoJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A fresh server for each test instance, stopped by stop() after the test.
     */
    private val fake = FakeGitea()

    // The README image cache lasts as long as the process, so each server's image has its own name.
    private val logo = "logo-${fake.server.port}.png"

    @After fun stop() = fake.server.shutdown()

    /**
     * Builds one repo JSON object owned by "o", with full name o/name and the given description.
     */
    private fun repo(name: String, desc: String) =
        """{"id":${name.length},"name":"$name","full_name":"o/$name","owner":{"login":"o"},"description":"$desc","private":false,"updated_at":"2024-01-01T00:00:00Z"}"""

    private fun serveRepos(vararg names: String) {
        // getValue throws for any name not in this map, so only these four repos can be served.
        val all = mapOf("app" to "Demo 应用", "tool" to "命令行工具", "notes" to "笔记", "extra" to "新仓库")
        // The array keeps the order given, which is the order the cards appear in.
        fake.routes["GET /api/v1/user/repos"] = json(names.joinToString(",", "[", "]") { repo(it, all.getValue(it)) })
    }

    private fun start() {
        fake.routes["GET /api/v1/version"] = json("""{"version":"1.21.0"}""")
        loggedIn(fake.url)
        launchApp()
    }

    /**
     * Whole-text match, so "app" does not match "app-2.0.apk".
     */
    private fun await(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun installed(pkg: String, version: String) = shadowOf(ctx.packageManager).installPackage(
        PackageInfo().apply { packageName = pkg; versionName = version; applicationInfo = ApplicationInfo().apply { packageName = pkg } }
    )

    /**
     * Vertical position in the root, used to compare card order on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun repoListShowsBadgesSearchesPinsAndRefreshes() {
        serveRepos("app", "tool", "notes")
        // app: untracked, package from ralreza.json, older build installed; tool: tracked, current.
        fake.routes["GET /api/v1/repos/o/app/releases/latest"] = json("""{"id":1,"tag_name":"v2.0"}""")
        fake.routes["GET /api/v1/repos/o/app/raw/ralreza.json"] = json("""{"packageName":"com.demo.app"}""")
        fake.routes["GET /api/v1/repos/o/tool/releases/latest"] = json("""{"id":2,"tag_name":"v3.1"}""")
        // Repo tool is tracked as package com.demo.tool at v3.1.
        TrackingStore(ctx).put("o/tool", TrackingStore.Entry("com.demo.tool", "3.1", "v3.1", 1L))
        installed("com.demo.app", "1.0")
        installed("com.demo.tool", "3.1")
        start()
        // app has 1.0 installed against release v2.0, so it shows an update; tool matches its
        // latest tag.
        await("有更新 v2.0")
        compose.onNodeWithText("已是最新").assertExists()
        // The repo count, three here.
        compose.onNodeWithText("3 个").assertExists()

        compose.onNodeWithContentDescription("搜索仓库").performClick()
        // Search ignores case: "TOOL" finds tool.
        compose.onNode(hasSetTextAction()).performTextInput("TOOL")
        compose.waitForIdle()
        compose.onNodeWithText("tool").assertExists()
        compose.onNodeWithText("app").assertDoesNotExist()
        compose.onNodeWithText("notes").assertDoesNotExist()
        // Search also matches descriptions, here the description of notes.
        compose.onNode(hasSetTextAction()).performTextReplacement("笔记")
        compose.waitForIdle()
        compose.onNodeWithText("notes").assertExists()
        compose.onNodeWithText("tool").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextReplacement("zzz")
        // A query that matches nothing shows the empty-result message.
        await("没有匹配「zzz」的仓库")
        compose.onNodeWithContentDescription("收起搜索").performClick()
        await("app")

        // Cards come in server order (app, tool, notes); pinning notes moves it above app.
        assertTrue(top("notes") > top("app"))
        // The third pin button belongs to notes, the third card in server order.
        compose.onAllNodesWithContentDescription("置顶")[2].performClick()
        await("置顶")
        assertTrue(top("notes") < top("app"))
        // Pins are stored by full repo name.
        assertEquals(setOf("o/notes"), PinnedStore(ctx).list())

        // Drains the record so the check below sees only the refresh's requests.
        fake.taken()
        serveRepos("app", "tool", "notes", "extra")
        // Refreshing fetches the list again and shows the added repo.
        compose.onNodeWithContentDescription("刷新").performClick()
        await("extra")
        assertTrue(fake.taken().any { it.startsWith("GET /api/v1/user/repos") })
    }

    @Test fun revokedTokenReopensLoginAsReauth() {
        // The repo list rejects the token, so login reopens in re-authentication mode.
        fake.routes["GET /api/v1/user/repos"] = json("""{"message":"token is invalid"}""", 401)
        start()
        await("重新认证")
        // Re-authentication offers a way back to settings.
        compose.onNodeWithText("返回设置（取消重新认证）").assertExists()
    }

    /** Serves repo o/app with one release holding a good and a path-escaping asset, then opens it. */
    private fun openApp() {
        // Release v2.0 holds a valid asset and one named "../x.apk", which escapes its directory.
        serveRepos("app")
        fake.routes["GET /api/v1/repos/o/app/releases"] = json(
            """[{"id":7,"tag_name":"v2.0","name":"Second","body":"","created_at":"2024-01-01T00:00:00Z",
              "assets":[{"id":70,"name":"app-2.0.apk","size":2048},{"id":71,"name":"../x.apk","size":10}]}]"""
        )
        // The listing includes the README and the logo image.
        fake.routes["GET /api/v1/repos/o/app/contents"] =
            json("""[{"name":"README.md","path":"README.md","type":"file"},{"name":"$logo","path":"$logo","type":"file"}]""")
        // The README references one image by repo-relative path and one by absolute URL on the
        // same server.
        fake.routes["GET /api/v1/repos/o/app/raw/README.md"] = MockResponse().setBody("# Demo 标题\n\n![logo]($logo)\n\n![badge](${fake.url}/badge.png)\n")
        // A 4x4 PNG encoded in memory serves as both images.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        fake.routes["GET /api/v1/repos/o/app/raw/$logo"] = MockResponse().setBody(Buffer().write(png.toByteArray()))
        fake.routes["GET /badge.png"] = MockResponse().setBody(Buffer().write(png.toByteArray()))
        start()
        await("app")
        // Opening the repo lasts until its release asset is listed.
        compose.onNodeWithText("app").performClick()
        await("app-2.0.apk")
    }

    @Test fun openingRepoShowsReadmeWithImageAndReleases() {
        openApp()
        compose.onNodeWithText("v2.0").assertExists()
        compose.onNodeWithText("Second").assertExists()
        // 2048 bytes / 1024 = 2.0 KB.
        compose.onNodeWithText("2.0 KB").assertExists()
        await("Demo 标题")
        // Both images are drawn (content description), not replaced by their alt text: the repo path
        // through the raw route, the absolute one fetched as it stands.
        compose.waitUntil(5_000) { listOf("logo", "badge").all { compose.onAllNodes(hasContentDescription(it)).fetchSemanticsNodes().isNotEmpty() } }
        // The relative image was fetched through the raw route and the absolute one by its own
        // URL.
        assertTrue(fake.taken().containsAll(listOf("GET /api/v1/repos/o/app/raw/$logo", "GET /badge.png")))
    }

    @Test fun downloadTracksAndHandsToInstallerAndRefusesEscapingName() {
        // A real APK for package com.demo.app, served as the asset's download.
        val apk = makeApk(ctx.cacheDir, "com.demo.app", "2.0", 20)
        // The asset metadata points the download at an attachment URL on the same server.
        fake.routes["GET /api/v1/repos/o/app/releases/7/assets/70"] =
            json("""{"id":70,"browser_download_url":"${fake.url}/attachments/a70"}""")
        fake.routes["GET /attachments/a70"] = MockResponse().setBody(Buffer().write(apk.readBytes()))
        openApp()

        // Index 1 is the download button of the escaping asset.
        compose.onAllNodesWithText("下载")[1].performClick()
        await("下载失败：文件名无效")
        // After the refusal only one node still reads exactly that label.
        compose.onAllNodesWithText("下载").assertCountEquals(1)
        compose.onNodeWithText("下载").performClick()
        // Once downloaded, the button turns into a re-download, and an install button appears.
        await("重新下载")
        compose.onNodeWithText("安装").assertExists()
        val entry = TrackingStore(ctx).get("o/app")!!
        // Tracking takes the package name from the APK and the tag from the release.
        assertEquals("com.demo.app" to "v2.0", entry.packageName to entry.latestTag)
        val app = shadowOf(ctx as Application)
        // The installer starts asynchronously after the download, so the test waits for it.
        compose.waitUntil(5_000) { app.peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, app.nextStartedActivity.action)
        val taken = fake.taken()
        assertTrue(taken.contains("GET /attachments/a70"))
        // The escaping asset was refused before any request for it was made.
        assertTrue(taken.none { "/assets/71" in it })
    }
}
