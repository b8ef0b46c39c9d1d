/*
 * Runs one probe of the primary and optional backup hosts on the IO dispatcher and copies the
 * outcome into Compose state holders. The probing flag brackets the call, and the error and result
 * are cleared first so stale values never show during a retry. On an ApiException only the error
 * message is set, and the health flags and active host keep their earlier values.
 */
package com.ralreza.app.ui.screens

import androidx.compose.runtime.MutableState
import com.ralreza.app.net.ApiException
import com.ralreza.app.net.GiteaClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Live-probe both hosts and record the server version, per-host health and the
 * active host reported by the probe.
 */
internal suspend fun runHostProbe(
    probing: MutableState<Boolean>,
    error: MutableState<String?>,
    probeResult: MutableState<String?>,
    client: GiteaClient,
    normalizedPrimary: String,
    normalizedBackup: String?,
    probePrimaryOk: MutableState<Boolean>,
    probeBackupOk: MutableState<Boolean>,
    probeActiveUrl: MutableState<String?>,
    statusLine: MutableState<String?>,
) {
    probing.value = true
    error.value = null
    probeResult.value = null
    try {
        val outcome = withContext(Dispatchers.IO) {
            probeBoth(client, normalizedPrimary, normalizedBackup)
        }
        probeResult.value = outcome.version
        probePrimaryOk.value = outcome.primaryOk
        probeBackupOk.value = outcome.backupOk
        probeActiveUrl.value = outcome.activeUrl
        // A successful probe clears any leftover status text.
        statusLine.value = null
    } catch (e: ApiException) {
        error.value = e.message
    } finally {
        // Resetting in finally also covers cancellation and exceptions other than ApiException.
        probing.value = false
    }
}
