/*
 * Two authentication modes, persisted by enum name inside HostConfig JSON.
 */
package com.ralreza.app.data

enum class AuthMode { PASSWORD_BOOTSTRAP, PASTE_TOKEN }
