/*
 * Robolectric tests for the two install helpers: installOutcome, which hands a built APK to the
 * chosen installer or falls back to the system one, and installChecks, which lists warnings before
 * an install. Each case builds an APK with makeApk, calls a helper, then checks the returned
 * outcome fields and the activity intent Robolectric recorded. Packages the checks compare against
 * are put in the shadow package manager first. The test also runs a shell command through
 * ShellService, bounded by a timeout.
 */
package com.ralreza.app

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.ralreza.app.data.InstallerType
import com.ralreza.app.shell.ShellService
import com.ralreza.app.ui.installChecks
import com.ralreza.app.ui.installOutcome
import com.topjohnwu.superuser.Shell
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallJobsTest {
    /**
     * APKs are written under the app's external files "apks" directory, which is where the
     * FileProvider URIs asserted below point.
     */
    private val apks get() = ctx.getExternalFilesDir("apks")!!

    /**
     * Registers a fake installed package in the shadow package manager; with sig null the package
     * reports no signatures at all.
     */
    private fun installed(pkg: String, version: String, sig: Signature? = null) =
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg; versionName = version
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
            signatures = sig?.let { arrayOf(it) }
        })

    /**
     * Pops the next recorded activity start, or null when none is left, so every call consumes one
     * intent.
     */
    private fun started(): Intent? = shadowOf(ctx as Application).nextStartedActivity

    @Before
    fun setUp() = forgetFileProviderRoots()

    @Test
    fun systemStartsInstallerWithFileProviderUri() {
        val apk = makeApk(apks, "com.demo.sys", "1.0", 1)
        val o = installOutcome(ctx, apk, InstallerType.SYSTEM, "")
        // A working system install is a plain success: no fallback, and the system installer is
        // the one reported.
        assertTrue(o.success && !o.fellBack && o.used == InstallerType.SYSTEM)
        val i = started()!!
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, i.action)
        assertEquals("content", i.data!!.scheme)
        assertEquals("com.ralreza.app.fileprovider", i.data!!.authority)
        assertTrue(i.data!!.path!!.endsWith("/${apk.name}"))
        // The read grant lets the installer open the content URI; without it the installer could
        // not read the APK.
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun shizukuAndRootFallBackOrReport() {
        val apk = makeApk(apks, "com.demo.su", "1.0", 1)
        val s = installOutcome(ctx, apk, InstallerType.SHIZUKU, "")
        // Shizuku is not running under Robolectric, so the outcome must fall back to the system
        // installer and say why in detail.
        assertTrue(s.fellBack && s.used == InstallerType.SYSTEM && s.detail!!.contains("Shizuku 未运行"))
        // A fallback must still bring up the system installer, or nothing gets installed.
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started()!!.action)

        val r = installOutcome(ctx, apk, InstallerType.ROOT, "")
        // The branch depends on whether this machine grants root, so the test accepts either
        // environment.
        if (Shell.isAppGrantedRoot() == true) {
            // Root shell without `pm`: the shell's error is reported, no fallback.
            assertTrue(!r.success && !r.fellBack && r.used == InstallerType.ROOT)
            assertTrue(r.detail, r.detail!!.startsWith("Root 安装失败：") && r.detail!!.contains("pm"))
        } else {
            assertTrue(r.fellBack && r.detail!!.contains("未获得 Root 权限"))
            // The fallback path must also start an installer activity.
            assertNotNull(started())
        }
    }

    @Test
    fun shizukuShellReadsBothStreams() {
        // pm writes to stderr too; more than a pipe holds must not stall the command.
        val run = Executors.newSingleThreadExecutor().submit<String> {
            // Writes 200000 'e' characters to stderr, then "Success" to stdout.
            ShellService().exec("head -c 200000 /dev/zero | tr '\\0' e >&2; echo Success")
        }
        // The 20-second bound turns a stalled command into a timeout failure instead of a hung
        // test.
        val out = run.get(20, TimeUnit.SECONDS).lines()
        assertEquals(listOf("0", "Success"), out.take(2))
        // The last line is the whole stderr output, so none of the 200000 characters was dropped.
        assertEquals(200000, out.last().length)
    }

    @Test
    fun thirdPartyChoices() {
        val apk = makeApk(apks, "com.demo.tp", "1.0", 1)
        val none = installOutcome(ctx, apk, InstallerType.THIRD_PARTY, "")
        // With no installer package chosen, the outcome falls back and names the missing choice.
        assertTrue(none.fellBack && none.detail!!.contains("未选择"))
        val gone = installOutcome(ctx, apk, InstallerType.THIRD_PARTY, "com.other.installer")
        assertTrue(gone.fellBack && gone.detail!!.contains("已卸载"))
        // One system-installer intent for each of the two fallbacks above.
        assertNotNull(started()); assertNotNull(started())

        // From here the chosen installer exists, so the intent is addressed to it.
        installed("com.other.installer", "3.1")
        val ok = installOutcome(ctx, apk, InstallerType.THIRD_PARTY, "com.other.installer")
        assertTrue(ok.success && !ok.fellBack && ok.used == InstallerType.THIRD_PARTY)
        val i = started()!!
        assertEquals("com.other.installer", i.`package`)
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, i.action)

        // A hooking installer is handed the system installer's intent instead.
        installed("com.modify.installer", "1.0")
        val hooked = installOutcome(ctx, apk, InstallerType.THIRD_PARTY, "com.modify.installer")
        assertTrue(hooked.fellBack && hooked.used == InstallerType.SYSTEM)
        // A null package means an implicit intent, which the system installer answers.
        assertNull(started()!!.`package`)
    }

    @Test
    fun downgradeWarning() {
        val apk = makeApk(apks, "com.demo.dg", "1.2.0", 12)
        // Nothing installed under this package name, so no warnings.
        assertEquals(emptyList<String>(), installChecks(ctx, apk))
        // The APK is unsigned: with its signature unknown, the installed one alone raises no warning.
        installed("com.demo.dg", "1.10.0", Signature("0a0b"))
        // Versions compare part by part: 10 > 2, so 1.10.0 is newer than 1.2.0 and this is a
        // downgrade, although a plain string compare would rank "1.10.0" lower.
        assertTrue(installChecks(ctx, apk).single().startsWith("降级安装：已装 v1.10.0，目标 v1.2.0"))
        installed("com.demo.dg", "1.1")
        // With 1.1 installed in its place, 1.1 < 1.2.0, so the install is an upgrade and there is
        // no warning.
        assertEquals(emptyList<String>(), installChecks(ctx, apk))
    }

    @Test
    fun signatureWarning() {
        // Robolectric's parser can't read an APK's certificate (v1 needs StrictJarFile natives, v2 full
        // verification hits JDK module walls), so the platform's answer for this archive is given here.
        val apk = makeApk(apks, "com.demo.sig", "1.0", 1)
        // From here the shadow package manager answers archive queries for this path with the info
        // given, including its signature.
        shadowOf(ctx.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().apply {
            packageName = "com.demo.sig"; versionName = "1.0"
            applicationInfo = ApplicationInfo().apply { packageName = "com.demo.sig" }
            signatures = arrayOf(Signature("0a0b"))
        })
        installed("com.demo.sig", "1.0", Signature("0a0b"))
        // Matching signatures raise no warning.
        assertEquals(emptyList<String>(), installChecks(ctx, apk))
        installed("com.demo.sig", "1.0", Signature("0c0d"))
        // A different installed signature yields exactly one warning, the signature mismatch.
        assertTrue(installChecks(ctx, apk).single().startsWith("签名不一致"))
    }
}
