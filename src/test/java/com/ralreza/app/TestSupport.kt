package com.ralreza.app

import android.content.Context
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralreza.app.data.AuthMode
import com.ralreza.app.data.HostConfig
import com.ralreza.app.data.SettingsStore
import com.ralreza.app.stubs.AndroidKeyStoreStub
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

val ctx: Context get() = ApplicationProvider.getApplicationContext()

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

/** A Gitea server for one test: answers "METHOD /path" (query left out) from [routes], else 404. */
class FakeGitea(val routes: MutableMap<String, MockResponse> = mutableMapOf()) {
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                routes["${request.method} ${request.requestUrl!!.encodedPath}"]
                    ?: json("""{"message":"not found"}""", 404)
        }
        start()
    }
    val url: String get() = server.url("/").toString().trimEnd('/')

    /** The requests received so far, as "METHOD /path?query". */
    fun taken(): List<String> = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.map { "${it.method} ${it.path}" }.toList()
}

/** Installs the device's Keystore stand-in and saves a logged-in host pointing at [url]. */
fun loggedIn(url: String): SettingsStore {
    AndroidKeyStoreStub.install()
    return SettingsStore(ctx).apply {
        host = HostConfig("NAS", url, "", "demo", AuthMode.PASSWORD_BOOTSTRAP, "ro-name", "rw-name", 1L)
        roToken = "ro-token"
        rwToken = "rw-token"
    }
}

fun launchApp(): ActivityScenario<MainActivity> {
    forgetFileProviderRoots()
    return ActivityScenario.launch(MainActivity::class.java)
}

/** FileProvider caches its roots statically, but each Robolectric test has its own files dir. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** An APK made by the build's aapt from a bare manifest. */
fun makeApk(dir: File, pkg: String, versionName: String, versionCode: Int): File {
    val manifest = File(File(dir, "$pkg-$versionCode").apply { mkdirs() }, "AndroidManifest.xml").apply {
        writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg"
              android:versionCode="$versionCode" android:versionName="$versionName">
              <application android:label="Demo"/></manifest>"""
        )
    }
    val apk = File(dir, "$pkg-$versionName.apk")
    val p = ProcessBuilder(
        "aapt", "package", "-f", "-M", manifest.path,
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path,
    ).redirectErrorStream(true).start()
    val out = p.inputStream.bufferedReader().readText()
    check(p.waitFor() == 0) { out }
    return apk
}
