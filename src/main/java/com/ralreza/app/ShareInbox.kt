package com.ralreza.app

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 分享(ACTION_SEND) 的进程内投递箱。
 * MainActivity 收到分享意图把 EXTRA_STREAM 写入此处。
 */
object ShareInbox {
    /**
     * Null means no pending share. A new share overwrites an unconsumed one.
     */
    val uri = MutableStateFlow<Uri?>(null)
}
