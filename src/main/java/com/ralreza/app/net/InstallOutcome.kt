/*
 * Records which installer was asked for, which one actually ran, whether it started, and an
 * optional reason.
 */
package com.ralreza.app.net

import com.ralreza.app.data.InstallerType

data class InstallOutcome(
    val requested: InstallerType,
    val used: InstallerType,      // 回退后实际用上的
    val success: Boolean,
    val detail: String?,
) {
    /**
     * True whenever the router substituted the system installer, e.g. requested ROOT but used
     * SYSTEM.
     */
    val fellBack: Boolean get() = requested != used
}
