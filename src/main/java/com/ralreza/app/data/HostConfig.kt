/*
 * Holds one host's non-secret connection settings and converts them to and from a JSONObject that
 * SettingsStore persists as a string. fromJson requires primaryUrl and username and tolerates the
 * other fields being absent.
 */
package com.ralreza.app.data

import org.json.JSONObject

data class HostConfig(
    val displayName: String,
    val primaryUrl: String,
    val backupUrl: String,
    val username: String,
    val authMode: AuthMode,
    val roTokenName: String,
    val rwTokenName: String,
    val createdAt: Long,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("displayName", displayName)
        put("primaryUrl", primaryUrl)
        put("backupUrl", backupUrl)
        put("username", username)
        // Stored as the enum name so that fromJson can read it back with valueOf.
        put("authMode", authMode.name)
        put("roTokenName", roTokenName)
        put("rwTokenName", rwTokenName)
        put("createdAt", createdAt)
    }

    companion object {
        /**
         * getString throws when primaryUrl or username is missing, while optString gives an empty
         * string and optLong gives 0 for the other fields; an unknown or missing authMode such as
         * "OAUTH" falls back to PASSWORD_BOOTSTRAP.
         */
        fun fromJson(json: JSONObject): HostConfig = HostConfig(
            displayName = json.optString("displayName"),
            primaryUrl = json.getString("primaryUrl"),
            backupUrl = json.optString("backupUrl"),
            username = json.getString("username"),
            authMode = runCatching { AuthMode.valueOf(json.getString("authMode")) }.getOrDefault(AuthMode.PASSWORD_BOOTSTRAP),
            roTokenName = json.optString("roTokenName"),
            rwTokenName = json.optString("rwTokenName"),
            createdAt = json.optLong("createdAt"),
        )
    }
}
