/*
 * Maps a repository full name to the package, version, tag and install time recorded for it,
 * storing each entry as a small JSON object under that name in its own SharedPreferences. put
 * overwrites any earlier entry for the same name, and get returns null when the key is absent or
 * its JSON can't be parsed.
 */
package com.ralreza.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONObject

/**
 * 仓库-包名绑定表。
 * key = 仓库 full_name（owner/repo）→ Entry（JSON 串）。
 */
class TrackingStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("ralreza_tracking", Context.MODE_PRIVATE)

    data class Entry(
        val packageName: String,
        val versionName: String?,
        val latestTag: String,
        val installedAt: Long,
    )

    fun get(repoFullName: String): Entry? {
        val raw = prefs.getString(repoFullName, null) ?: return null
        // Only "pkg" is required; a missing tag reads back as "" and a missing time as 0.
        return runCatching {
            val j = JSONObject(raw)
            Entry(
                packageName = j.getString("pkg"),
                versionName = j.optString("version").takeIf { it.isNotEmpty() },
                latestTag = j.optString("tag"),
                installedAt = j.optLong("at"),
            )
        }.getOrNull()
    }

    fun put(repoFullName: String, entry: Entry) {
        prefs.edit {
            putString(repoFullName, JSONObject().apply {
                put("pkg", entry.packageName)
                put("version", entry.versionName ?: "")
                put("tag", entry.latestTag)
                put("at", entry.installedAt)
            }.toString())
        }
    }
}
