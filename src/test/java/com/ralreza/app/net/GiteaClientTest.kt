/*
 * Calls GiteaClient directly against MockWebServer instances and checks what it sends and how it
 * reads replies. Errors are checked for HTTP-status kinds, kept server messages and token-name
 * conflicts. The tests also cover: probe refusing non-Gitea answers, paging stopped by
 * X-Total-Count or a short page, README choice, multipart upload with progress, and downloads that
 * keep the token on its own host. Failures are caught as ApiException through the failure helper.
 */
package com.ralreza.app.net

import com.ralreza.app.FakeGitea
import com.ralreza.app.json
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GiteaClientTest {
    /**
     * One client serves every request in a test; each test uses its own servers.
     */
    private val client = GiteaClient()

    /**
     * Returns the ApiException thrown by the block, and fails the test if the block returns
     * normally or throws anything else.
     */
    private fun failure(block: () -> Unit): ApiException {
        try { block() } catch (e: ApiException) { return e }
        throw AssertionError("no ApiException")
    }

    /**
     * Builds JSON for n repos with ids from to from + n - 1, all owned by "me".
     */
    private fun repos(from: Int, n: Int) =
        (from until from + n).joinToString(",", "[", "]") { """{"id":$it,"name":"r$it","full_name":"me/r$it","owner":{"login":"me"}}""" }

    @Test
    fun errorKindsKeepServerMessageAndNameConflict() {
        val fake = FakeGitea()
        // Each status maps to its kind; 422 has no kind of its own and falls into OTHER.
        val cases = mapOf(401 to ErrKind.AUTH, 403 to ErrKind.FORBIDDEN, 404 to ErrKind.NOT_FOUND, 500 to ErrKind.SERVER, 422 to ErrKind.OTHER)
        for ((code, kind) in cases) {
            fake.routes["GET /api/v1/user"] = json("""{"message":"why $code"}""", code)
            // verifyToken calls GET /api/v1/user, so each loop pass replaces that route's reply.
            val e = failure { client.verifyToken(fake.url, "t") }
            assertEquals(kind, e.kind)
            // The message ends with the server's own message text, so that text stays visible to
            // the user.
            assertTrue(e.message!!, e.message!!.endsWith("why $code"))
            assertFalse(client.isTokenNameConflict(e))
        }
        // A 400 with this message text is what isTokenNameConflict recognises.
        fake.routes["POST /api/v1/users/demo/tokens"] = json("""{"message":"access token name has been used already"}""", 400)
        assertTrue(client.isTokenNameConflict(failure { client.createToken(fake.url, "demo", "pw", "ro", emptyList()) }))
        // A 200 that is not Gitea (no version, or not JSON) is refused by probe.
        fake.routes["GET /api/v1/version"] = json("{}")
        // A 200 with JSON but no version field is still an error of kind OTHER.
        assertEquals(ErrKind.OTHER, failure { client.probe(fake.url) }.kind)
        // No JSON content type and an HTML body: probe still reports OTHER, not a success.
        fake.routes["GET /api/v1/version"] = MockResponse().setBody("<html>router</html>")
        assertEquals(ErrKind.OTHER, failure { client.probe(fake.url) }.kind)
        fake.routes["GET /api/v1/version"] = json("""{"version":"1.22.0"}""")
        // On success probe returns the version string.
        assertEquals("1.22.0", client.probe(fake.url))
        // A closed port is a connection failure.
        val closed = MockWebServer().apply { start(); shutdown() }
        assertEquals(ErrKind.CONNECTION, failure { client.probe(closed.url("/").toString()) }.kind)
        // A host that answers too slowly for the probe's 8 s call timeout is a connection failure.
        fake.routes["GET /api/v1/version"] = json("""{"version":"1.22.0"}""").throttleBody(1, 1, TimeUnit.SECONDS)
        assertEquals(ErrKind.CONNECTION, failure { client.probe(fake.url) }.kind)
        fake.server.shutdown()
    }

    @Test
    fun pagingFollowsTotalOrShortPage() {
        // Replies are queued and served in order, one per request, whatever the path.
        val s = MockWebServer().apply { start() }
        val url = s.url("/").toString()
        // The server caps pages at 20 but reports 45 in all: three pages are needed.
        s.enqueue(json(repos(0, 20)).setHeader("X-Total-Count", "45"))
        s.enqueue(json(repos(20, 20)).setHeader("X-Total-Count", "45"))
        s.enqueue(json(repos(40, 5)).setHeader("X-Total-Count", "45"))
        // The client asks for 50 per page but gets 20, so it keeps paging until 45 items arrive.
        val list = client.listRepos(url, "ro")
        assertEquals(45, list.size)
        assertEquals("me", list[44].owner)
        // The third request carries page=3 with the client's own limit of 50.
        assertEquals("/api/v1/user/repos?page=3&limit=50", (1..3).map { s.takeRequest() }.last().path)
        // Without a total a short page ends the list; an empty page also ends it.
        s.enqueue(json("[" + (1..50).joinToString(",") { """{"id":$it,"tag_name":"v$it"}""" } + "]"))
        // The first page of 50 is not short, so a second request goes out; this 1-item page is
        // short and ends the list at 51.
        s.enqueue(json("""[{"id":99,"tag_name":"v0"}]"""))
        assertEquals(51, client.listReleases(url, "ro", "me", "app").size)
        s.enqueue(json("[]"))
        assertTrue(client.listRepos(url, "ro").isEmpty())
        // 3 repo pages, 2 release pages and 1 empty page make 6 requests.
        assertEquals(6, s.requestCount)
        s.shutdown()
    }

    @Test
    fun readmePrefersMarkdownFile() {
        val fake = FakeGitea()
        // The listing has a README folder, readme.txt, README.md and another file, so the choice
        // is made among the files only.
        fake.routes["GET /api/v1/repos/me/app/contents"] = json(
            """[{"name":"README","type":"dir","path":"README"},{"name":"readme.txt","type":"file","path":"readme.txt"},
               {"name":"README.md","type":"file","path":"README.md"},{"name":"main.kt","type":"file","path":"main.kt"}]"""
        )
        fake.routes["GET /api/v1/repos/me/app/raw/README.md"] = MockResponse().setBody("# 标题")
        // README.md wins over readme.txt, and its raw text is fetched by path.
        assertEquals(GiteaReadme("README.md", "README.md", "# 标题"), client.getReadme(fake.url, "ro", "me", "app"))
        // An empty repository (404 on the listing) has no README rather than an error.
        assertNull(client.getReadme(fake.url, "ro", "me", "empty"))
        fake.server.shutdown()
    }

    @Test
    fun uploadSendsMultipartAttachmentWithProgress() {
        val fake = FakeGitea()
        fake.routes["POST /api/v1/repos/me/app/releases/7/assets"] = json("""{"id":3,"name":"a b.apk","size":300000}""", 201)
        // A space in the name checks query encoding; 300,000 bytes is enough for several progress
        // calls.
        val file = File(Files.createTempDirectory("up").toFile(), "a b.apk").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        val progress = mutableListOf<Pair<Long, Long>>()
        val asset = client.uploadAsset(fake.url, "rw", "me", "app", 7L, file, { d, t -> progress += d to t })
        assertEquals(GiteaAsset(3, "a b.apk", 300_000), asset)
        // The last call reports done equal to total, both the file size.
        assertEquals(300_000L to 300_000L, progress.last())
        assertTrue(progress.size > 1)
        val req = fake.server.takeRequest()
        // The space in the file name is percent-encoded as %20 in the name query.
        assertEquals("/api/v1/repos/me/app/releases/7/assets?name=a%20b.apk", req.path)
        assertEquals("token rw", req.getHeader("Authorization"))
        // ISO_8859_1 maps each byte to one char, so the binary body can be searched as text.
        val body = req.body.readByteArray().toString(Charsets.ISO_8859_1)
        assertTrue(body.contains("""name="attachment"; filename="a b.apk""""))
        fake.server.shutdown()
    }

    @Test
    fun downloadStreamsAndKeepsTokenOnItsHost() {
        val fake = FakeGitea()
        val other = FakeGitea()
        val bytes = ByteArray(200_000) { (it * 7).toByte() }
        // A relative link resolves against the same fake, which also serves it.
        fake.routes["GET /api/v1/repos/me/app/releases/1/assets/2"] = json("""{"browser_download_url":"/attachments/u1"}""")
        fake.routes["GET /attachments/u1"] = MockResponse().setBody(Buffer().write(bytes))
        val dest = File.createTempFile("dl-", ".apk")
        var last = 0L to 0L
        client.downloadAsset(fake.url, "ro", "me", "app", 1L, 2L, dest) { d, t -> last = d to t }
        assertArrayEquals(bytes, dest.readBytes())
        assertEquals(200_000L to 200_000L, last)
        // The metadata request and the file request on the same host both carry token ro.
        assertEquals(listOf("token ro", "token ro"), (1..2).map { fake.server.takeRequest().getHeader("Authorization") })
        // A download link on another server must not receive the token.
        fake.routes["GET /api/v1/repos/me/app/releases/1/assets/2"] =
            json("""{"browser_download_url":"${other.url}/files/x.apk"}""")
        other.routes["GET /files/x.apk"] = MockResponse().setBody("apk")
        client.downloadAsset(fake.url, "ro", "me", "app", 1L, 2L, dest) { _, _ -> }
        assertEquals("apk", dest.readText())
        // The link pointed at the other server, and that request came with no Authorization
        // header.
        assertNull(other.server.takeRequest().getHeader("Authorization"))
        // With a uuid, the attachment route on the address in use wins over a ROOT_URL link elsewhere.
        fake.routes["GET /api/v1/repos/me/app/releases/1/assets/2"] =
            json("""{"uuid":"u1","browser_download_url":"${other.url}/files/x.apk"}""")
        client.downloadAsset(fake.url, "ro", "me", "app", 1L, 2L, dest) { _, _ -> }
        assertArrayEquals(bytes, dest.readBytes())
        fake.server.shutdown(); other.server.shutdown()
    }
}
