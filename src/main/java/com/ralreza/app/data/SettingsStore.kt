/*
 * Persists app settings as separate keys in the ralreza_settings preferences file, while the two
 * tokens are delegated to TokenStore under their own keys. Enum and JSON values decode
 * defensively, so a missing or unreadable entry yields a default or null instead of throwing.
 * Writes go through apply, so they are written to disk asynchronously. clearAll empties the
 * preferences file and deletes both tokens.
 */
package com.ralreza.app.data

import android.content.Context
import android.content.SharedPreferences
import com.ralreza.app.ui.theme.ThemeMode
import org.json.JSONObject

/**
 * SettingsStore
 * - 非敏感宿主配置：SharedPreferences（JSON）
 * - 敏感 token：TokenStore
 * - 最后成功 base_url
 */
class SettingsStore(private val appContext: Context) {

    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("ralreza_settings", Context.MODE_PRIVATE)

    /**
     * Corrupt JSON or a missing required field returns null, the same as no saved host. Assigning
     * null removes the key.
     */
    var host: HostConfig?
        get() = prefs.getString(KEY_HOST, null)?.let {
        runCatching { HostConfig.fromJson(JSONObject(it)) }.getOrNull()
    }
        set(value) {
        if (value == null) {
            prefs.edit().remove(KEY_HOST).apply()
        } else {
            prefs.edit().putString(KEY_HOST, value.toJson().toString()).apply()
        }
    }

    var lastGoodUrl: String?
        get() = prefs.getString(KEY_LAST_GOOD, null)
        set(value) {
        prefs.edit().putString(KEY_LAST_GOOD, value).apply()
    }

    // 敏感 token 交由 TokenStore 存储。
    var roToken: String?
        get() = TokenStore.load(appContext, KEY_RO_TOKEN)
        set(value) = setToken(KEY_RO_TOKEN, value)
    var rwToken: String?
        get() = TokenStore.load(appContext, KEY_RW_TOKEN)
        set(value) = setToken(KEY_RW_TOKEN, value)

    /**
     * A null value deletes the TokenStore entry instead of saving anything.
     */
    private fun setToken(key: String, value: String?) {
        if (value == null) TokenStore.delete(appContext, key) else TokenStore.save(appContext, key, value)
    }

    /** 主题 — 默认 SYSTEM */
    var themeMode: ThemeMode
        get() = runCatching {
        // When the key is missing or holds an unknown name, valueOf throws and getOrDefault
        // returns SYSTEM.
        ThemeMode.valueOf(prefs.getString(KEY_THEME, null) ?: "")
    }.getOrDefault(ThemeMode.SYSTEM)

        set(value) {
        prefs.edit().putString(KEY_THEME, value.name).apply()
    }

    /** 上次刷新时间戳（ms） */
    var lastRefreshAt: Long
        get() = prefs.getLong(KEY_LAST_REFRESH, 0L)
        set(value) {
        prefs.edit().putLong(KEY_LAST_REFRESH, value).apply()
    }

    /** 安装器类型 — 默认系统安装器 */
    var installerType: InstallerType
        get() = runCatching {
        // Same decoding as themeMode: a missing or unrecognised name yields InstallerType.SYSTEM.
        InstallerType.valueOf(prefs.getString(KEY_INSTALLER, null) ?: "")
    }.getOrDefault(InstallerType.SYSTEM)

        set(value) {
        prefs.edit().putString(KEY_INSTALLER, value.name).apply()
    }

    /** 第三方安装器包名 */
    var thirdPartyPkg: String
        get() = prefs.getString(KEY_THIRD_PARTY_PKG, null) ?: ""
        set(value) {
        prefs.edit().putString(KEY_THIRD_PARTY_PKG, value).apply()
    }

    fun clearAll() {
        // This clears only ralreza_settings. Tokens live in TokenStore and are deleted separately,
        // and pinned repos in ralreza_pinned are kept.
        prefs.edit().clear().apply()
        TokenStore.delete(appContext, KEY_RO_TOKEN)
        TokenStore.delete(appContext, KEY_RW_TOKEN)
    }

    companion object {
        private const val KEY_HOST = "host_json"
        private const val KEY_LAST_GOOD = "last_good_url"
        private const val KEY_RO_TOKEN = "token_ro"
        private const val KEY_RW_TOKEN = "token_rw"
        private const val KEY_THEME = "theme_mode"
        private const val KEY_LAST_REFRESH = "last_refresh_at"
        private const val KEY_INSTALLER = "installer_type"
        private const val KEY_THIRD_PARTY_PKG = "third_party_pkg"
        // 刷新节流窗（ms）
        const val REFRESH_DEBOUNCE_MS = 60_000L
    }
}
