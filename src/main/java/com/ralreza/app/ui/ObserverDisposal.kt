/*
 * Serves as a Compose DisposableEffect cleanup that removes the given observer from the owner's
 * lifecycle when the effect is disposed.
 */
package com.ralreza.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * DisposableEffect 的清理：从生命周期中移除观察者。
 */
class ObserverDisposal(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
