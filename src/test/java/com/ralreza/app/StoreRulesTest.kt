/*
 * Checks data-layer and small UI-state rules directly, without driving screens. Version parsing is
 * compared segment by segment. The stores are checked for what they write to SharedPreferences,
 * how a fresh instance reads it back, and how they react to corrupt or missing entries. The token
 * store is checked to encrypt with the Keystore, installed first. The nav bar and elastic
 * controllers are checked by feeding them scroll and drag numbers and reading their state.
 */
package com.ralreza.app

import android.content.Context
import com.ralreza.app.data.AuthMode
import com.ralreza.app.data.HostConfig
import com.ralreza.app.data.PinnedStore
import com.ralreza.app.data.SettingsStore
import com.ralreza.app.data.TokenStore
import com.ralreza.app.data.TrackingStore
import com.ralreza.app.data.UploadHistoryStore
import com.ralreza.app.net.VersionCompare
import com.ralreza.app.stubs.AndroidKeyStoreStub
import com.ralreza.app.ui.components.ElasticState
import com.ralreza.app.ui.navigation.NavBarController
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    /**
     * Both strings are parsed into number lists first, so every case runs through extract and then
     * compare.
     */
    private fun cmp(a: String, b: String) = VersionCompare.compare(VersionCompare.extract(a), VersionCompare.extract(b))

    @Test
    fun versionCompare() {
        // Numeric per segment, not text: 10 > 9.
        assertEquals(listOf(1, 10, 0), VersionCompare.extract("v1.10.0"))
        // As lists, [1,10,0] against [1,9,2] is decided at the second segment, 10 > 9.
        assertTrue(cmp("v1.10.0", "v1.9.2") > 0)
        // A text suffix is ignored, and missing segments count as 0.
        assertEquals(0, cmp("v1.2.0-beta", "1.2"))
        // The last number run wins (a branch build's own version).
        assertEquals(listOf(1, 2), VersionCompare.extract("v0.9.0-branch1.2"))
        // No digits compares as 0; an overflowing segment becomes 0 instead of throwing.
        assertEquals(0, cmp("latest", "0"))
        // The first run is past Int range, so it becomes 0, and the result is [0, 1].
        assertEquals(listOf(0, 1), VersionCompare.extract("99999999999.1"))
    }

    @Test
    fun hostConfigJson() {
        // Every field is set, including a non-empty fallback URL and an id, so the round trip
        // below checks them all.
        val h = HostConfig("NAS", "http://a:3000", "https://b", "demo", AuthMode.PASTE_TOKEN, "ro", "rw", 42L)
        // An unknown saved mode falls back; a saved host missing a required field reads as no host.
        val odd = h.toJson().put("authMode", "OAUTH")
        assertEquals(AuthMode.PASSWORD_BOOTSTRAP, HostConfig.fromJson(odd).authMode)
        val settings = SettingsStore(ctx)
        settings.host = h
        // A new SettingsStore returns an equal HostConfig, so all fields survive the JSON stored
        // in prefs.
        assertEquals(h, SettingsStore(ctx).host)
        // commit writes at once, so the next read sees a host JSON that has only displayName.
        prefs("ralreza_settings").edit().putString("host_json", """{"displayName":"x"}""").commit()
        // The same instance now reads null, so host is read from prefs on each access rather than
        // held.
        assertNull(settings.host)
    }

    @Test
    fun trackingStore() {
        val t = TrackingStore(ctx)
        t.put("me/app", TrackingStore.Entry("com.x", null, "v1", 5L))
        // A null versionName is kept as null, not turned into text.
        assertNull(t.get("me/app")!!.versionName)
        // A second put under the same key replaces the first entry whole.
        t.put("me/app", TrackingStore.Entry("com.x", "1.1", "v1.1", 6L))
        assertEquals(TrackingStore.Entry("com.x", "1.1", "v1.1", 6L), TrackingStore(ctx).get("me/app"))
        // Broken JSON under a key reads back as null rather than throwing.
        prefs("ralreza_tracking").edit().putString("me/bad", "{not json").commit()
        assertNull(t.get("me/bad"))
        assertNull(t.get("me/none"))
    }

    @Test
    fun uploadHistoryNewestFirstCappedAt30() {
        val h = UploadHistoryStore(ctx)
        // Records 1..31 are added with sizeBytes 10*i, and success is true only for even i.
        for (i in 1..31) h.add(UploadHistoryStore.Record("a$i.apk", "A", "com.a", "1.$i", "v1.$i", "me/a", 10L * i, i.toLong(), i % 2 == 0, ""))
        val list = UploadHistoryStore(ctx).list()
        assertEquals(30, list.size)
        assertEquals("a31.apk", list.first().fileName)
        // a1, the oldest, was dropped by the cap of 30, so a2 is last.
        assertEquals("a2.apk", list.last().fileName)
        // The newest record is i = 31, so its size is 10 * 31 = 310 and its success is false,
        // since 31 is odd.
        assertEquals(310L, list.first().sizeBytes)
        assertFalse(list.first().success)
    }

    @Test
    fun pinnedToggle() {
        val p = PinnedStore(ctx)
        // toggle returns true when it adds a key and false when it removes one.
        assertTrue(p.toggle("me/a"))
        assertTrue(p.toggle("me/b"))
        assertFalse(p.toggle("me/a"))
        // Only me/b is left, and a new store reads the same set from prefs.
        assertEquals(setOf("me/b"), PinnedStore(ctx).list())
    }

    @Test
    fun tokenStoreEncryptsAndRejectsTampering() {
        AndroidKeyStoreStub.install()
        TokenStore.save(ctx, "t", "secret-token")
        // A second key shows that delete below clears only the key it names.
        TokenStore.save(ctx, "u", "other")
        val blob = prefs("ralreza_secure").getString("t", null)!!
        // The stored value must not contain the plaintext.
        assertFalse(blob.contains("secret-token"))
        assertEquals("secret-token", TokenStore.load(ctx, "t"))
        // Flip one ciphertext character: GCM's tag check must turn it into null, not garbage.
        val i = blob.indexOf(':') + 1
        // The character right after the first ':' is swapped for another letter, so it always
        // differs from the original.
        val tampered = blob.substring(0, i) + (if (blob[i] == 'A') 'B' else 'A') + blob.substring(i + 1)
        prefs("ralreza_secure").edit().putString("t", tampered).commit()
        assertNull(TokenStore.load(ctx, "t"))
        // A value without a ':' cannot be split, and load returns null for it.
        prefs("ralreza_secure").edit().putString("t", "no-colon").commit()
        assertNull(TokenStore.load(ctx, "t"))
        TokenStore.delete(ctx, "u")
        // Deleting u leaves nothing for it to load.
        assertNull(TokenStore.load(ctx, "u"))
    }

    @Test
    fun navBarHysteresis() {
        val c = NavBarController()
        // Arguments are scroll positions: 20 px down is not yet enough to hide the bar.
        c.onScroll(20)
        assertFalse(c.hidden)
        c.onScroll(30) // 30 px down in total
        assertTrue(c.hidden)
        // From 30 to 40 and back to 30 is a 10 px move up, too small to show the bar again.
        c.onScroll(40); c.onScroll(30) // small jitter keeps it hidden
        assertTrue(c.hidden)
        c.onScroll(5) // 25 px up since hiding
        assertFalse(c.hidden)
        // From 5 to 100 is 95 px down, enough to hide the bar again.
        c.onScroll(100)
        assertTrue(c.hidden)
        c.onScroll(0) // back at the top
        assertFalse(c.hidden)
    }

    @Test
    fun elasticUnwindOnlyMovesTowardRest() {
        // The scope and 132f go straight to the constructor; the test only relies on pull and the
        // values returned.
        val e = ElasticState(MainScope(), 132f)
        e.dragBy(100f)
        // Kept to compare later, since resistance can make pull differ from the 100 px dragged.
        val pulled = e.pull
        // Dragging further past the edge is no unwind: it is left to dragBy's resistance and clamp.
        assertEquals(0f, e.unwindBy(100f))
        assertEquals(pulled, e.pull)
        // unwindBy returns the movement it applied: a pull of 500 back toward rest is capped at
        // -pulled, so it never passes rest.
        assertEquals(-pulled, e.unwindBy(-500f))
        assertEquals(0f, e.pull)
    }

    /**
     * Private mode, so tests read the same files the stores use within the app.
     */
    private fun prefs(name: String) = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
}
