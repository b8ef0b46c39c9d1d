/*
 * Hosts the Compose UI and forwards ACTION_SEND shares into ShareInbox, both when the activity is
 * first created and when a new intent reaches a running instance. A Shizuku permission-result
 * listener is registered in onCreate and removed in onDestroy. It shows a toast only for requests
 * that carry InstallRouter.SHIZUKU_REQUEST_CODE.
 */
package com.ralreza.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ralreza.app.net.InstallRouter
import com.ralreza.app.ui.RalreZaApp
import rikka.shizuku.Shizuku

class MainActivity : ComponentActivity() {

    /**
     * Kept in a field so the same listener instance can be passed to both add and remove; results
     * for any other request code are ignored.
     */
    private val shizukuListener = Shizuku.OnRequestPermissionResultListener { requestCode, grantResult ->
        if (requestCode == InstallRouter.SHIZUKU_REQUEST_CODE) {
            val granted = grantResult == PackageManager.PERMISSION_GRANTED
            // Posted through runOnUiThread so the toast is shown on the main thread, whatever
            // thread delivers the result.
            runOnUiThread {
                Toast.makeText(
                    this,
                    if (granted) "Shizuku 已授权，再次安装即静默安装"
                    else "Shizuku 授权被拒绝，安装将回退系统安装器",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Shizuku.addRequestPermissionResultListener(shizukuListener)
        // The launch intent is handled before setContent, so a shared Uri is already in ShareInbox
        // when the UI first composes.
        handleShareIntent(intent)
        setContent { RalreZaApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShareIntent(intent)
    }

    /** 接收分享意图中的 EXTRA_STREAM Uri，投入 ShareInbox */
    private fun handleShareIntent(intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        // API 33 added the typed getParcelableExtra, and older versions use the deprecated untyped
        // call with a cast; a share without a Uri stream returns here and leaves ShareInbox
        // untouched.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION") intent?.getParcelableExtra(Intent.EXTRA_STREAM) as Uri?
        } ?: return
        // The StateFlow holds only the latest value, so a newer share replaces a pending one, and
        // an equal Uri does not emit again.
        ShareInbox.uri.value = uri
    }

    override fun onDestroy() {
        super.onDestroy()
        Shizuku.removeRequestPermissionResultListener(shizukuListener)
    }
}
