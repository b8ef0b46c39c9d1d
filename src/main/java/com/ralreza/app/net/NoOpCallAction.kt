package com.ralreza.app.net

import okhttp3.Call

/** 空的 Call 回调，什么也不做。 */
internal object NoOpCallAction : (Call) -> Unit {
    /**
     * Empty body: the Call is neither cancelled nor read.
     */
    override fun invoke(call: Call) {}
}
