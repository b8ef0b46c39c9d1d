/*
 * Compose UI tests for login and host selection, run against fake Gitea servers on MockWebServer.
 * They cover probing the primary and backup addresses, bootstrapping read-only and read-write
 * tokens from a password, verifying a pasted token, retrying token-name conflicts,
 * re-authentication, and the address order resolveUrl tries. gitea() builds a server that answers
 * token POSTs from a queue, then from the requested name. requests() drains what each server
 * recorded, so a call also clears it for the next check. The UI helpers find fields by
 * placeholder, scroll to buttons before tapping, and wait up to five seconds for text to appear.
 */
package com.ralreza.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ralreza.app.data.AuthMode
import com.ralreza.app.data.HostConfig
import com.ralreza.app.data.SettingsStore
import com.ralreza.app.net.ApiException
import com.ralreza.app.net.ErrKind
import com.ralreza.app.net.GiteaClient
import com.ralreza.app.stubs.AndroidKeyStoreStub
import com.ralreza.app.ui.resolveUrl
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each constant is the placeholder text one login field displays, which field() matches to locate
 * that field.
 */
private const val PRIMARY = "http://192.168.x.x:3000"
private const val BACKUP = "https://gitea.example.com"
private const val ACCOUNT = "your-username"
private const val PASSWORD = "仅本次引导使用，用完即弃"
private const val TOKEN = "在 Gitea 网页端 设置→应用 生成后粘贴"

/** A Gitea 1.22.0 with one repo; token creation answers from [queued] first, then "<ro|rw>-sha" by the name asked. */
private fun gitea(queued: ConcurrentLinkedQueue<MockResponse> = ConcurrentLinkedQueue()) = FakeGitea().apply {
    // Fixed routes for the version probe, the current user and a one-repo list.
    routes["GET /api/v1/version"] = json("""{"version":"1.22.0"}""")
    routes["GET /api/v1/user"] = json("""{"login":"demo"}""")
    routes["GET /api/v1/user/repos"] = json("""[{"id":1,"name":"hello-app","full_name":"demo/hello-app","owner":{"login":"demo"}}]""")
    // The existing dispatcher is kept, so every non-POST request still goes through the routes
    // map.
    val base = server.dispatcher
    server.dispatcher = object : Dispatcher() {
        // The body is cloned before reading so the recorded request keeps its body for
        // tokenNames() and later assertions. A token name containing "-ro-" gets "ro-sha", any
        // other gets "rw-sha", and queued responses are used first, in order.
        override fun dispatch(request: RecordedRequest): MockResponse =
            if (request.method != "POST") base.dispatch(request)
            else queued.poll() ?: json("""{"sha1":"${if ("-ro-" in request.body.clone().readUtf8()) "ro" else "rw"}-sha"}""", 201)
    }
}

/**
 * takeRequest with a zero timeout returns null once nothing is left, which ends the sequence, so
 * the server's record is drained.
 */
private fun FakeGitea.requests() = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()

/**
 * Drains the record too, so it returns only the token names posted since the last drain, in order.
 */
private fun FakeGitea.tokenNames() = requests().filter { it.method == "POST" }.map { JSONObject(it.body.readUtf8()).getString("name") }

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * An empty rule, because each test starts the app itself through launchApp.
     */
    @get:Rule val compose = createEmptyComposeRule()

    // GlassTextField shows its placeholder inside the BasicTextField's decoration, so it is a child of the editable node.
    private fun field(placeholder: String) =
        compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText(placeholder)), useUnmergedTree = true)

    /**
     * Scrolls first because the login form may place the button off screen, where a click would
     * miss.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Matches substrings, and waitUntil fails the test if nothing matches within 5000 ms.
     */
    private fun await(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Types the addresses, runs the probe, and waits for the success prefix of the probe result.
     */
    private fun probe(primary: String, backup: String? = null) {
        field(PRIMARY).performTextInput(primary)
        backup?.let { field(BACKUP).performTextInput(it) }
        tap("探测主机")
        await("连接可用")
    }

    private fun credentials(secretField: String, secret: String) {
        field(ACCOUNT).performTextInput("demo")
        field(secretField).performTextInput(secret)
    }

    @Test fun firstLaunchShowsLogin() {
        launchApp()
        compose.onNodeWithText("连接你的 Gitea").assertExists()
        compose.onNodeWithText("探测主机").assertExists()
    }

    @Test fun probeReportsBothAddressesAndRefusesMalformedOne() {
        val fg = gitea()
        val backup = gitea()
        launchApp()
        probe(fg.url, backup.url)
        compose.onNodeWithText("连接可用（Gitea 1.22.0）：主地址可达，备地址可达").assertExists()
        // The probe asks the backup only for its version.
        assertEquals(listOf("GET /api/v1/version"), backup.taken())

        // Replacing the address with a non-http scheme must show the format error, disable probing
        // and clear the earlier probe result.
        compose.onNode(hasSetTextAction() and hasText(fg.url)).performTextReplacement("ftp://x")
        compose.onNodeWithText("地址格式无效（需 http:// 或 https:// 开头）").assertExists()
        compose.onNodeWithText("探测主机").assertIsNotEnabled()
        compose.onAllNodes(hasText("连接可用", substring = true)).assertCountEquals(0)
    }

    @Test fun passwordBootstrapCreatesTwoTokensAndSavesThemEncrypted() {
        AndroidKeyStoreStub.install()
        val fg = gitea()
        // It has no version route, so the probe finds it unreachable.
        val dead = FakeGitea() // answers 404 to the probe
        launchApp()
        probe(fg.url, dead.url)
        credentials(PASSWORD, "pw")
        tap("创建令牌并登录")
        await("hello-app")

        val reqs = fg.requests()
        val posts = reqs.filter { it.method == "POST" }
        // Two token POSTs to the same user path: read-only first, then read-write.
        assertEquals(listOf("/api/v1/users/demo/tokens", "/api/v1/users/demo/tokens"), posts.map { it.path })
        // Token creation authenticates with HTTP Basic from the typed account and password.
        assertEquals(Credentials.basic("demo", "pw"), posts[0].getHeader("Authorization"))
        val (ro, rw) = posts.map { JSONObject(it.body.readUtf8()) }
        assertTrue(ro.getString("name").matches(Regex("ralreza-ro-\\d{4}-\\d{4}")))
        assertTrue(rw.getString("name").matches(Regex("ralreza-rw-\\d{4}-\\d{4}")))
        assertEquals("""["read:repository","read:user"]""", ro.getJSONArray("scopes").toString())
        assertEquals("""["read:repository","write:repository","write:user","read:user"]""", rw.getJSONArray("scopes").toString())
        // After login the user is fetched with the new read-only token, not the password.
        assertTrue(reqs.any { it.path == "/api/v1/user" && it.getHeader("Authorization") == "token ro-sha" })
        assertTrue(reqs.any { it.path!!.startsWith("/api/v1/user/repos") })

        val s = SettingsStore(ctx)
        assertEquals("ro-sha", s.roToken)
        assertEquals("rw-sha", s.rwToken)
        // The secure preferences hold exactly two values, and neither contains a token in plain
        // text.
        val stored = ctx.getSharedPreferences("ralreza_secure", 0).all.values.map { it.toString() }
        assertEquals(2, stored.size)
        assertTrue(stored.none { "ro-sha" in it || "rw-sha" in it })
        val h = s.host!!
        assertEquals(fg.url, h.primaryUrl)
        assertEquals("", h.backupUrl) // an address that failed the probe is not saved
        // With no name given, the display name is the primary URL's host.
        assertEquals(java.net.URI(fg.url).host, h.displayName)
        assertEquals(ro.getString("name"), h.roTokenName)
        compose.onAllNodes(hasText("连接你的 Gitea")).assertCountEquals(0)
    }

    @Test fun pastedTokenIsVerifiedAndSavedAsBothTokens() {
        AndroidKeyStoreStub.install()
        // The user route first rejects the token, so verification fails.
        val fg = gitea().apply { routes["GET /api/v1/user"] = json("""{"message":"token is invalid"}""", 401) }
        launchApp()
        probe(fg.url)
        tap("粘贴令牌")
        credentials(TOKEN, "pasted-tok")
        tap("验证令牌并登录")
        await("认证失败")
        val s = SettingsStore(ctx)
        // A failed verification saves no host, no last good address and no secret.
        assertNull(s.host)
        assertNull(s.lastGoodUrl)
        assertTrue(ctx.getSharedPreferences("ralreza_secure", 0).all.isEmpty())

        // Drains the first attempt's requests so the next check sees only the retry.
        fg.requests()
        fg.routes["GET /api/v1/user"] = json("""{"login":"demo"}""")
        tap("验证令牌并登录")
        await("hello-app")
        assertTrue(fg.requests().any { it.path == "/api/v1/user" && it.getHeader("Authorization") == "token pasted-tok" })
        // A pasted token is stored as both the read-only and the read-write token.
        assertEquals("pasted-tok", s.roToken)
        assertEquals("pasted-tok", s.rwToken)
        assertEquals(AuthMode.PASTE_TOKEN, s.host!!.authMode)
        assertEquals("pasted-token", s.host!!.roTokenName)
    }

    @Test fun tokenNameConflictIsRetriedOnceAndOtherErrorsStopLogin() {
        AndroidKeyStoreStub.install()
        val conflict = json("""{"message":"access token name has been used already"}""", 400)
        val queued = ConcurrentLinkedQueue<MockResponse>()
        val fg = gitea(queued)
        launchApp()
        probe(fg.url)
        credentials(PASSWORD, "pw")
        // Drains the probe requests so tokenNames() below counts only token POSTs.
        fg.requests()

        // A wrong password is not retried; the password stays for the next try.
        queued += json("""{"message":"user's password is invalid"}""", 401)
        tap("创建令牌并登录")
        await("认证失败")
        // One POST only: a wrong password stops the flow before the read-write token and is not
        // retried.
        assertEquals(1, fg.tokenNames().size)

        // A conflict is retried once under a suffixed name; a second conflict ends the login.
        queued += listOf(conflict, conflict)
        tap("创建令牌并登录")
        await("has been used already")
        // Original name plus one retry, then the second conflict stops the login.
        val (first, retry) = fg.tokenNames().also { assertEquals(2, it.size) }
        // The retry keeps the first name and appends a hyphen and four digits.
        assertTrue(retry.matches(Regex(Regex.escape(first) + "-\\d{4}")))
        assertNull(SettingsStore(ctx).roToken)

        // Both names conflict once; the suffixed names that the server accepted are the ones saved.
        queued += listOf(conflict, json("""{"sha1":"ro-sha"}""", 201), conflict)
        tap("创建令牌并登录")
        await("hello-app")
        val names = fg.tokenNames()
        assertEquals(4, names.size)
        // names[0] and names[2] are the original read-only and read-write names; names[1] and
        // names[3] are their suffixed retries.
        assertTrue(names[1].startsWith(names[0] + "-") && names[3].startsWith(names[2] + "-") && names[2].startsWith("ralreza-rw-"))
        assertEquals("ro-sha", SettingsStore(ctx).roToken)
        // The names saved are the suffixed ones the server accepted.
        assertEquals(names[1] to names[3], SettingsStore(ctx).host!!.let { it.roTokenName to it.rwTokenName })
    }

    @Test fun reauthWithOnlyTheBackupSavedProbesTheBackup() {
        val fg = gitea()
        // Map.put returns the previous route, kept to restore it later; until then the repo list
        // rejects the token and the app opens re-authentication.
        val repos = fg.routes.put("GET /api/v1/user/repos", json("""{"message":"token is invalid"}""", 401))!!
        // A first login where only the backup answered saved an empty primary.
        loggedIn(fg.url).apply { host = host!!.copy(primaryUrl = "", backupUrl = fg.url) }
        launchApp()
        await("重新认证")
        tap("探测主机")
        await("主地址不可达，备地址可达")
        // Restored so the repo list loads after the new login.
        fg.routes["GET /api/v1/user/repos"] = repos
        // Only the password is typed; the test expects the account to come from the saved host.
        field(PASSWORD).performTextInput("pw")
        tap("创建令牌并登录")
        await("hello-app")
        assertEquals("ro-sha", SettingsStore(ctx).roToken)
    }

    @Test fun resolveUrlTriesLastGoodThenPrimaryThenBackupAndStopsOnAuth() = runBlocking {
        // With no version route yet, it fails the probe.
        val a = FakeGitea() // primary, failing until given a version route
        val b = gitea()
        val s = SettingsStore(ctx)
        // Primary a, backup b, account demo, password bootstrap, empty token names.
        val h = HostConfig("NAS", a.url, b.url, "demo", AuthMode.PASSWORD_BOOTSTRAP, "", "", 0L)
        val client = GiteaClient()

        // Nothing good is saved yet, so primary a is tried, fails, and backup b is returned and
        // saved as last good.
        assertEquals(b.url, resolveUrl(client, s, h))
        assertEquals(listOf("GET /api/v1/version"), a.taken())
        assertEquals(b.url, s.lastGoodUrl)

        // The last good address goes first, ahead of a primary that works again.
        a.routes["GET /api/v1/version"] = json("""{"version":"1.22.0"}""")
        // The last good address b answers first, so a is never asked.
        assertEquals(b.url, resolveUrl(client, s, h))
        assertTrue(a.taken().isEmpty())

        b.routes["GET /api/v1/version"] = json("", 502)
        // b now answers 502, so the search moves on to a, which becomes last good.
        assertEquals(a.url, resolveUrl(client, s, h))
        assertEquals(a.url, s.lastGoodUrl)

        // AUTH and FORBIDDEN end the search: the backup is not asked and lastGoodUrl stays.
        b.routes["GET /api/v1/version"] = json("""{"version":"1.22.0"}""")
        // Drains b so the loop can check that it is not contacted.
        b.taken()
        for ((code, kind) in listOf(401 to ErrKind.AUTH, 403 to ErrKind.FORBIDDEN)) {
            a.routes["GET /api/v1/version"] = json("{}", code)
            // The cast fails the test if resolveUrl returned instead of throwing.
            val e = runCatching { resolveUrl(client, s, h) }.exceptionOrNull() as ApiException
            assertEquals(kind, e.kind)
            assertTrue(b.taken().isEmpty())
            assertEquals(a.url, s.lastGoodUrl)
        }
    }
}
