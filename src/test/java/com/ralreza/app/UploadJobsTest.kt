/*
 * Covers publishing a shared APK to a repository with Compose UI tests under Robolectric. A real
 * APK built by aapt is handed in through a share intent or through ShareInbox, and a fake server
 * answers the API routes each test sets. After the UI flow, each test reads the non-GET requests
 * in the order received, then checks upload history and tracking in their stores. The three cases
 * are: a new repo, an existing repo with a taken tag and a failing first attachment, and a share
 * at cold start while the repo list is still loading.
 */
package com.ralreza.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.ralreza.app.data.TrackingStore
import com.ralreza.app.data.UploadHistoryStore
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UploadJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Matching the Button role too keeps labels or fields that also read "上传" from matching.
     */
    private val uploadButton = hasText("上传") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    /**
     * Upload flows take longer than settings, hence the 10 s limit and substring matching for
     * messages with extra text.
     */
    private fun await(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Built fresh in cacheDir with package com.demo.up, version 1.0.0 and code 100, which the
     * screens then show.
     */
    private fun sharedApk(): Uri = Uri.fromFile(makeApk(ctx.cacheDir, "com.demo.up", "1.0.0", 100))

    /** Starts the app the way another app's share does. */
    private fun launchWithShare() = ActivityScenario.launch<MainActivity>(
        Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND)
            .setType("application/vnd.android.package-archive").putExtra(Intent.EXTRA_STREAM, sharedApk())
    )

    /**
     * Every test needs the version probe and a repo list, so only the extra routes differ per
     * test.
     */
    private fun server(repos: String) = FakeGitea().apply {
        routes["GET /api/v1/version"] = json("""{"version":"1.21.0"}""")
        routes["GET /api/v1/user/repos"] = json(repos)
    }

    /**
     * taken drains the recorded queue, so this gives the writes in arrival order once, and a
     * second call returns only later requests.
     */
    private fun writes(fake: FakeGitea) = fake.taken().filterNot { it.startsWith("GET ") }

    @Test
    fun sharedApkIsPublishedToNewRepo() {
        // Route ids chain: release id 5 from the release reply makes the client post assets to
        // releases/5.
        val fake = server("[]").apply {
            routes["POST /api/v1/user/repos"] = json("""{"id":7,"name":"Demo","full_name":"demo/Demo","owner":{"login":"demo"}}""", 201)
            routes["POST /api/v1/repos/demo/Demo/contents/ralreza.json"] = json("{}", 201)
            routes["POST /api/v1/repos/demo/Demo/releases"] = json("""{"id":5,"tag_name":"1.0.0","name":"1.0.0"}""", 201)
            routes["POST /api/v1/repos/demo/Demo/releases/5/assets"] = json("""{"id":9,"name":"shared.apk"}""", 201)
        }
        loggedIn(fake.url)
        // use closes the scenario when the block ends, before the request log is checked.
        launchWithShare().use {
            await("com.demo.up")
            compose.onNodeWithText("把 APK 发布为仓库的版本附件").assertExists()
            // Version name and code are read from the built APK's manifest, 1.0.0 and 100.
            compose.onNodeWithText("1.0.0（100）").assertExists()
            compose.onNodeWithText("新建仓库").performScrollTo().performClick()
            // The button waits for the host address that the first refresh resolves.
            compose.waitUntil(10_000) { runCatching { compose.onNode(uploadButton).assertIsEnabled() }.isSuccess }
            compose.onNode(uploadButton).performScrollTo().performClick()
            await("已发布 1.0.0，附件上传完成")
            await("demo/Demo · 1.0.0")
        }
        val repo = "/api/v1/repos/demo/Demo"
        // The order is: create the repo, write ralreza.json, create the release, then upload the
        // asset with its name as a query.
        assertEquals(
            listOf("POST /api/v1/user/repos", "POST $repo/contents/ralreza.json", "POST $repo/releases",
                "POST $repo/releases/5/assets?name=shared.apk"),
            writes(fake),
        )
        // single fails if the upload left more or fewer than one record.
        val record = UploadHistoryStore(ctx).list().single()
        assertTrue(record.success && record.repoFullName == "demo/Demo" && record.packageName == "com.demo.up")
        // The new repo is now tracked to the shared package.
        assertEquals("com.demo.up", TrackingStore(ctx).get("demo/Demo")?.packageName)
    }

    @Test
    fun existingRepoRefusesTakenTagAndRetriesAttachment() {
        // The contents API returns file content base64-encoded, so the metadata JSON is encoded
        // the same way.
        val meta = Base64.getEncoder().encodeToString("""{"packageName":"com.demo.up","label":"Demo"}""".toByteArray())
        val fake = server("""[{"id":1,"name":"r","full_name":"o/r","owner":{"login":"o"},"description":"demo repo"}]""").apply {
            // A 200 on this tag route makes the client treat tag 1.0.0 as taken.
            routes["GET /api/v1/repos/o/r/tags/1.0.0"] = json("""{"name":"1.0.0"}""")
            // With a sha present and the same packageName as the APK, no contents write is
            // expected later.
            routes["GET /api/v1/repos/o/r/contents/ralreza.json"] = json("""{"content":"$meta","sha":"abc"}""")
            // The release reply gives id 8, which sets the assets path posted to.
            routes["POST /api/v1/repos/o/r/releases"] = json("""{"id":8,"tag_name":"1.0.1","name":"1.0.1"}""", 201)
            routes["POST /api/v1/repos/o/r/releases/8/assets"] = json("""{"id":3,"name":"shared.apk"}""", 201)
        }
        // The first attachment upload fails with 500; the body of each is kept to check the form field.
        val routed = fake.server.dispatcher
        val assetBodies = mutableListOf<String>()
        fake.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.contains("/assets")) {
                    assetBodies += request.body.readUtf8()
                    // Only the first assets request gets the 500; later ones go to the normal
                    // route.
                    if (assetBodies.size == 1) json("""{"message":"disk full"}""", 500) else routed.dispatch(request)
                } else routed.dispatch(request)
        }
        loggedIn(fake.url)
        // Binding o/r to com.demo.up is what makes the repo preselected when this package is
        // shared.
        TrackingStore(ctx).put("o/r", TrackingStore.Entry("com.demo.up", "0.9.0", "0.9.0", 1L))
        // An older success record gives a second history row, to check the order shown.
        UploadHistoryStore(ctx).add(UploadHistoryStore.Record("old.apk", "Demo", "com.demo.up", "0.9.0", "0.9.0", "o/r", 1L, 1L, true, ""))
        launchApp().use {
            // The repo description on screen shows the repo list has loaded before the share
            // arrives.
            await("demo repo")
            // Set after launch, so this models a share reaching a running app.
            ShareInbox.uri.value = sharedApk()
            // The repo bound to this package is preselected, and its tag 1.0.0 is taken.
            await("Tag「1.0.0」已存在，请换一个")
            compose.onNode(uploadButton).assertIsNotEnabled()
            compose.onNode(hasSetTextAction() and hasText("1.0.0")).performTextReplacement("1.0.1")
            // No route exists for tags/1.0.1, so the fake's 404 makes the tag free.
            await("Tag 可用")
            compose.onNode(uploadButton).performScrollTo().performClick()
            await("已发布 1.0.1，附件上传完成")
            await("o/r · 1.0.1")
            val rows = compose.onAllNodes(hasText("o/r · ", substring = true)).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].joinToString() }
            // Both history rows show, newest first: 1.0.1 above 0.9.0.
            assertTrue(rows.toString(), rows.size == 2 && rows[0].startsWith("o/r · 1.0.1") && rows[1].startsWith("o/r · 0.9.0"))
        }
        val assets = "POST /api/v1/repos/o/r/releases/8/assets?name=shared.apk"
        // Meta unchanged, so no contents write; one release; the attachment sent twice.
        assertEquals(listOf("POST /api/v1/repos/o/r/releases", assets, assets), writes(fake))
        // Both attempts, the failed one and the retry, sent the APK in the multipart field named
        // attachment.
        assertTrue(assetBodies.all { it.contains("""name="attachment"; filename="shared.apk"""") })
        // The newest record is the retried upload, and it is marked successful with tag 1.0.1.
        assertTrue(UploadHistoryStore(ctx).list().first().let { it.success && it.tag == "1.0.1" })
    }

    @Test
    fun shareAtColdStartPreselectsTrackedRepoOnceReposArrive() {
        // The repo has no description, so the test waits on the tag message, not on the list.
        val fake = server("""[{"id":1,"name":"r","full_name":"o/r","owner":{"login":"o"}}]""").apply {
            // The repo list comes after the shared APK is read, as on a slow network.
            routes["GET /api/v1/user/repos"]!!.setBodyDelay(1, TimeUnit.SECONDS)
            // The tag message can only show once o/r is chosen and its tag 1.0.0 is checked.
            routes["GET /api/v1/repos/o/r/tags/1.0.0"] = json("""{"name":"1.0.0"}""")
        }
        loggedIn(fake.url)
        TrackingStore(ctx).put("o/r", TrackingStore.Entry("com.demo.up", "0.9.0", "0.9.0", 1L))
        // The message showing proves the tracked repo was preselected after the delayed list came
        // in.
        launchWithShare().use { await("Tag「1.0.0」已存在，请换一个") }
    }
}
