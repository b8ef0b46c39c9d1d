/*
 * Signs in against a host picked from earlier probe results, running the network work on the IO
 * dispatcher, then clears the password and calls onDone. It reads the state written by
 * runHostProbe, so without a probe it targets the primary host and passes both hosts as unhealthy.
 * Progress text reaches statusLine through a callback, and ApiException failures become the error
 * message.
 */
package com.ralreza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralreza.app.data.AuthMode
import com.ralreza.app.data.SettingsStore
import com.ralreza.app.net.ApiException
import com.ralreza.app.net.ErrKind
import com.ralreza.app.net.GiteaClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Authenticate against the chosen host, then invoke [onDone] on success. */
@Suppress("LongParameterList")
internal suspend fun runHostSubmit(
    onDone: () -> Unit,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
    client: GiteaClient,
    settings: SettingsStore,
    normalizedPrimary: String,
    normalizedBackup: String?,
    reauth: Boolean,
    probeActiveUrl: MutableState<String?>,
    probePrimaryOk: MutableState<Boolean>,
    probeBackupOk: MutableState<Boolean>,
    authMode: MutableState<AuthMode>,
    username: MutableState<String>,
    password: MutableState<String>,
    pastedToken: MutableState<String>,
    displayName: MutableState<String>,
    statusLine: MutableState<String?>,
) {
    working.value = true
    error.value = null
    try {
        withContext(Dispatchers.IO) {
            // Fall back to primary when no active host was recorded by a probe.
            val chosenHost = probeActiveUrl.value ?: normalizedPrimary
            authenticate(
                client,
                settings,
                chosenHost,
                if (probePrimaryOk.value) normalizedPrimary else null,
                if (probeBackupOk.value) normalizedBackup else null,
                authMode.value,
                reauth,
                username.value.trim(),
                password.value,
                pastedToken.value.trim(),
                displayName.value.trim(),
            ) { statusLine.value = it }
        }
        // Reached only on success, so after a failure the typed password stays for a retry.
        password.value = "" // clear the password once authentication succeeded
        onDone()
    } catch (e: ApiException) {
        // An AUTH failure in PASSWORD_BOOTSTRAP mode gets a fixed Chinese message saying the
        // password was rejected, possibly wrong or blocked by two-step verification, and
        // suggesting the paste-token mode instead.
        error.value = if (e.kind == ErrKind.AUTH && authMode.value == AuthMode.PASSWORD_BOOTSTRAP) {
            "密码认证被拒绝：可能密码错误，或账号已开启两步验证（2FA）。请改用「粘贴令牌」方式。"
        } else {
            e.message
        }
    } finally {
        working.value = false
        // Clearing in finally keeps progress text from lingering after success, failure or
        // cancellation.
        statusLine.value = null
    }
}
